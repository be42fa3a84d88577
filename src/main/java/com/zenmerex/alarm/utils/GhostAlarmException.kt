/*
 * Exception carrying a message, which toString prints after a GhostAlarmException prefix.
 */
package com.zenmerex.alarm.utils

class GhostAlarmException(message: String) : java.lang.Exception(message) {
    override fun toString(): String {
        return "GhostAlarmException: $message"
    }
}
