/*
 * Sets up a Robolectric application with the plugin attached and plays the Dart side. It sends
 * method calls through the messenger and collects every event the plugin sends into events. Alarms
 * are saved to storage first and only then set through call, which is the order setAlarm keeps.
 * After each call the main looper is idled, so posted work and replies finish before results are
 * read.
 */
package com.zenmerex.alarm

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.zenmerex.alarm.alarm.AlarmPlugin
import com.zenmerex.alarm.alarm.AlarmService
import com.zenmerex.alarm.models.AlarmSettings
import com.zenmerex.alarm.models.NotificationSettings
import com.zenmerex.alarm.services.AlarmStorage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Attaches AlarmPlugin through the engine stand-in's binding and plays the Dart side's part. */
class PluginHost {
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val events = mutableListOf<Any?>()
    val storage = AlarmStorage(app)
    val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    init {
        // ringingAlarmIds belongs to the class rather than to an instance, so ids left by an
        // earlier test in the same process are cleared before the plugin attaches.
        AlarmService.ringingAlarmIds.clear()
        AlarmPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        // Listening only reaches a handler that the plugin registered during attach, so this must
        // come after it.
        messenger.listen(AlarmPlugin.EVENT_CHANNEL, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
        })
    }

    /**
     * Runs the tasks queued on the main looper, so work posted there is done before the caller
     * checks any result.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The result, the error code, or "notImplemented". */
    fun call(method: String, arguments: Any?): Any? {
        // Stays null if the handler answers nothing before idle returns.
        var answer: Any? = null
        messenger.invokeMethod(AlarmPlugin.METHOD_CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Idling after the call lets a reply posted to the main looper arrive before answer is
        // read.
        idle()
        return answer
    }

    /**
     * Each event is cast to a map, and an event without a message key is matched as the text null.
     */
    fun logged(text: String) = events.any { (it as Map<*, *>)["message"].toString().contains(text) }

    /** Stores the alarm as the Dart side does before it calls setAlarm, and answers its id. */
    fun storeAlarm(date: Date, sound: Int = 70, id: Int = storage.generateAlarmId(SimpleDateFormat("HHmm").format(date).toInt(), sound)): Int {
        val alarmInfo = mapOf("alarmDateTime" to DB_FORMAT.format(date), "days" to "")
        storage.saveAlarm(AlarmSettings(id, date, AUDIO, NotificationSettings("Wake", "up", "Stop"), true, true, 0.5, 0.0,
            false, true, alarmInfo, false))
        return id
    }

    /**
     * dateTime is sent in microseconds (date.time times 1000), which AlarmSettings.fromJson
     * divides back to milliseconds.
     */
    fun arguments(id: Int, date: Date, warningOnKill: Boolean = false) = mapOf(
        "id" to id, "dateTime" to date.time * 1000, "assetAudioPath" to AUDIO, "loopAudio" to true, "vibrate" to true,
        "volume" to 0.5, "fadeDuration" to 0.0, "warningNotificationOnKill" to warningOnKill, "action" to "1Add",
        "notificationSettings" to mapOf("title" to "Wake", "body" to "up", "stopButton" to "Stop")
    )

    /** Stores an alarm at date and sets it through the channel; answers its id. */
    fun setAlarm(date: Date, warningOnKill: Boolean = false): Int {
        val id = storeAlarm(date)
        // check throws IllegalStateException unless the plugin answered exactly true, so an error
        // code or notImplemented fails the test here.
        check(call("setAlarm", arguments(id, date, warningOnKill)) == true)
        return id
    }

    companion object {
        const val AUDIO = "assets/audio/alarm.wav"
        /**
         * Formats in the default time zone with no zone in the text, so alarmDateTime holds local
         * wall-clock time.
         */
        val DB_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

        /**
         * The Long factor keeps the millisecond offset from overflowing Int.
         */
        fun minutesFromNow(minutes: Int) = Date(System.currentTimeMillis() + minutes * 60_000L)
    }
}
