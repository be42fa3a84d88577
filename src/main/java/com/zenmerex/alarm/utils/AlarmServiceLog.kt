/*
 * Exception carrying a message, which toString prints after an AlarmServiceLog prefix.
 */
package com.zenmerex.alarm.utils

class AlarmServiceLog(message: String) : Exception(message) {
    override fun toString(): String {
        return "AlarmServiceLog: $message"
    }
}
