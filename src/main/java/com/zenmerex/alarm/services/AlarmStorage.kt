package com.zenmerex.alarm.services

import android.content.Context
import com.zenmerex.alarm.models.AlarmSettings
import org.json.JSONObject

/**
 * Alarms kept in the Dart side's shared preferences file, under keys prefixed "flutter." as the
 * Dart side writes them. Alarm ids are the time HHmm as a number, then the sound value, then a
 * three-digit counter.
 */
class AlarmStorage(context: Context) {
    companion object {
        private const val ALARM_PREFIX = "flutter.__alarm_id__"
        private const val INTENT_DATA_PREFIX = "flutter.__alarm_intent_data__"
        private const val SUB_PREFIX = "flutter.alarm-sub-"
        private const val MAIN_PREFIX = "flutter.alarm-main-"
    }

    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun saveAlarm(settings: AlarmSettings) {
        prefs.edit().putString("$ALARM_PREFIX${settings.id}", settings.toJson()).commit()
    }

    fun getAlarm(id: Int): String? = prefs.getString("$ALARM_PREFIX$id", null)

    fun unsaveAlarm(id: Int) {
        prefs.edit().remove("$ALARM_PREFIX$id").commit()
    }

    /** The stored alarm, its dateTime holding the stored number (microseconds) as it is. */
    fun getJsonAlarm(id: Int): AlarmSettings? = getAlarm(id)?.let { AlarmSettings.fromJson(it, 1) }

    /** Keeps the fired alarm's audio data for the Dart side to read once the app opens. */
    fun saveAAMIntentData(id: Int, data: Map<String, Any?>) {
        prefs.edit().putString("$INTENT_DATA_PREFIX$id", JSONObject(data).toString()).commit()
    }

    /** The highest counter among the alarms stored for this time and sound, 0 when there are none. */
    fun getCurrentAlarmIncrementalID(time: Int, sound: Int): Int {
        val prefix = "$ALARM_PREFIX$time$sound"
        return prefs.all.keys
            .filter { it.startsWith(prefix) && it.length == prefix.length + 3 }
            .mapNotNull { it.substring(prefix.length).toIntOrNull() }
            .maxOrNull() ?: 0
    }

    /** The id with the next counter for this time and sound. */
    fun generateAlarmId(time: Int, sound: Int): Int {
        val counter = (getCurrentAlarmIncrementalID(time, sound) + 1).toString().padStart(3, '0')
        return "$time$sound$counter".toInt()
    }

    /** Removes the UI alarm's list of sub-alarm ids and each sub-alarm's link back to it. */
    fun deleteSubId(id: Int) {
        val editor = prefs.edit()
        prefs.getString("$SUB_PREFIX$id", null)
            ?.split(",")
            ?.filter { it.isNotEmpty() }
            ?.forEach { editor.remove("$MAIN_PREFIX$it") }
        editor.remove("$SUB_PREFIX$id").commit()
    }
}
