package com.zenmerex.alarm.models

import org.json.JSONObject

/**
 * The notification shown while an alarm rings. A null stopButton means the notification has no
 * stop button.
 */
data class NotificationSettings(
    val title: String,
    val body: String,
    val stopButton: String?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("title", title)
        put("body", body)
        put("stopButton", stopButton ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(json: JSONObject): NotificationSettings = NotificationSettings(
            json.optString("title"),
            json.optString("body"),
            if (json.isNull("stopButton")) null else json.getString("stopButton")
        )
    }
}
