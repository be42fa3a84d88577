package com.zenmerex.alarm.models

import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * One alarm as the Dart side sends and stores it. In JSON, "dateTime" is microseconds since the
 * epoch.
 */
data class AlarmSettings(
    val id: Int,
    val dateTime: Date,
    val assetAudioPath: String,
    val notificationSettings: NotificationSettings,
    val loopAudio: Boolean,
    val vibrate: Boolean,
    val volume: Double?,
    val fadeDuration: Double,
    val warningNotificationOnKill: Boolean,
    val androidFullScreenIntent: Boolean,
    val alarmInfo: Map<String, Any?>,
    val preview: Boolean
) {
    /** dateTime is written in microseconds, as the Dart side stores it. */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("dateTime", dateTime.time * 1000)
        put("assetAudioPath", assetAudioPath)
        put("notificationSettings", notificationSettings.toJson())
        put("loopAudio", loopAudio)
        put("vibrate", vibrate)
        put("volume", volume ?: JSONObject.NULL)
        put("fadeDuration", fadeDuration)
        put("warningNotificationOnKill", warningNotificationOnKill)
        put("androidFullScreenIntent", androidFullScreenIntent)
        put("alarmInfo", JSONObject(alarmInfo))
        put("preview", preview)
    }.toString()

    companion object {
        /**
         * Parses the alarm JSON. "dateTime" is divided by dateTimeDivisor: the default turns
         * microseconds into a Date in milliseconds, and 1 keeps the number as it is. The method
         * call's arguments name the full-screen flag "fullScreenIntent". Returns null when the JSON
         * is malformed or lacks id or dateTime.
         */
        fun fromJson(json: String, dateTimeDivisor: Long = 1000): AlarmSettings? = try {
            val obj = JSONObject(json)
            val volume = if (obj.isNull("volume")) null else obj.getDouble("volume")
            val alarmInfo = obj.optJSONObject("alarmInfo")
            AlarmSettings(
                obj.getInt("id"),
                Date(obj.getLong("dateTime") / dateTimeDivisor),
                obj.optString("assetAudioPath"),
                NotificationSettings.fromJson(obj.optJSONObject("notificationSettings") ?: JSONObject()),
                obj.optBoolean("loopAudio", true),
                obj.optBoolean("vibrate", true),
                volume,
                obj.optDouble("fadeDuration", 0.0),
                obj.optBoolean("warningNotificationOnKill", false),
                obj.optBoolean("androidFullScreenIntent", obj.optBoolean("fullScreenIntent", true)),
                alarmInfo?.keys()?.asSequence()?.associateWith { alarmInfo.get(it) } ?: emptyMap(),
                obj.optBoolean("preview", false)
            )
        } catch (e: JSONException) {
            null
        }
    }
}
