/*
 * Drives the alarm plug-in end to end under Robolectric, acting as the engine, the Dart side and
 * Android at once. It attaches AlarmPlugin to a local messenger, then stores and sets two alarms
 * through the method channel. It fires the earliest one from the shadow AlarmManager, runs the
 * AlarmService that fire starts, and stops it over the channel. Last, it broadcasts a time zone
 * change and reads back what landed in shared preferences. Each step prints its outcome instead of
 * asserting, and each one idles the main looper so posted work and broadcasts run before results
 * are read.
 */
package com.zenmerex.alarm

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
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
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Runs the plug-in as the Flutter engine, the Dart side and Android would:
 * mvn -q test -Dtest=AlarmPluginExample [-Dalarms=HH:mm,HH:mm]
 */
@RunWith(RobolectricTestRunner::class)
class AlarmPluginExample {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val dbFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Sends one method call and returns its answer as text: the result's string form, "error
     * <code>", "not implemented", or an empty string if no callback ran. Idling the main looper
     * first lets work the handler posts reach the Result before the answer is read.
     */
    private fun call(method: String, arguments: Any?): String {
        var answer = ""
        messenger.invokeMethod(AlarmPlugin.METHOD_CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "not implemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private fun scheduledAt(id: Int) = shadowOf(alarmManager).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).requestCode == id }?.let { clock.format(Date(it.triggerAtMs)) }

    /** The next time the clock shows HH:mm, today or tomorrow. */
    private fun nextTime(hhmm: String): Date = Calendar.getInstance().apply {
        // Seconds and milliseconds are zeroed, so a time in the current minute is not after now
        // and moves to tomorrow. At 08:00, "07:30" gives tomorrow 07:30 and "08:15" gives today
        // 08:15.
        val (hour, minute) = hhmm.split(":").map { it.trim().toInt() }
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        if (!after(Calendar.getInstance())) add(Calendar.DAY_OF_YEAR, 1)
    }.time

    @Test
    fun run() {
        // The device's part: the media player opens any asset as a 3-second sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

        println("1. The engine attaches AlarmPlugin; the Dart side listens to its events")
        AlarmPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        messenger.listen(AlarmPlugin.EVENT_CHANNEL, object : EventChannel.EventSink {
            override fun success(event: Any?) { println("   event: $event") }
        })

        val storage = AlarmStorage(app)
        val uiAlarms = JSONArray()
        val soon = Calendar.getInstance().apply { add(Calendar.MINUTE, 3) }
        // Without -Dalarms the two times are three and five minutes ahead. The first format reads
        // soon at +3 minutes, then apply adds two more to the same Calendar before the second
        // format, so at 10:00 the list is 10:03, 10:05.
        val times = System.getProperty("alarms")?.split(",")
            ?: listOf(SimpleDateFormat("HH:mm").format(soon.time), SimpleDateFormat("HH:mm").format(soon.apply { add(Calendar.MINUTE, 2) }.time))
        val ids = times.mapIndexed { index, hhmm ->
            val date = nextTime(hhmm)
            // The id joins the time as HHmm, the sound value 70 and a three-digit counter one
            // above the highest already stored. So 07:30 gives 730, 70 and 001, that is 73070001,
            // and a second alarm saved for 07:30 would get 002.
            val id = storage.generateAlarmId(SimpleDateFormat("HHmm").format(date).toInt(), 70)
            val uiAlarm = mapOf(
                "id" to index + 1, "title" to "Alarm ${index + 1}", "alarmDateTime" to dbFormat.format(date),
                "dateUpdated" to dbFormat.format(Date()), "days" to "", "isDisable" to 0,
                "soundPath" to "assets/audio/alarm.wav", "volume" to 0.8, "vibrate" to true
            )
            uiAlarms.put(JSONObject(uiAlarm))
            val notification = NotificationSettings("Alarm ${index + 1}", "Alarm ${index + 1} is ringing", "Stop")
            storage.saveAlarm(AlarmSettings(id, date, "assets/audio/alarm.wav", notification, true, true, 0.8, 1.0,
                false, true, uiAlarm, false))
            val arguments = mapOf(
                "id" to id, "dateTime" to date.time * 1000, "assetAudioPath" to "assets/audio/alarm.wav",
                "loopAudio" to true, "vibrate" to true, "volume" to 0.8, "fadeDuration" to 1.0,
                "fullScreenIntent" to true, "warningNotificationOnKill" to false, "action" to "1Add",
                "notificationSettings" to mapOf("title" to notification.title, "body" to notification.body, "stopButton" to "Stop")
            )
            println("2. setAlarm $id for ${clock.format(date)}: ${call("setAlarm", arguments)}; AlarmManager holds it for ${scheduledAt(id)}")
            id
        }

        println("3. AlarmManager fires the next alarm")
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // Robolectric only records service starts, so the recorded intent is replayed into a built
        // service through onCreate and onStartCommand. With no recorded start, service and title
        // stay null.
        val service = started?.let { Robolectric.buildService(AlarmService::class.java, it).create().startCommand(0, 1) }
        val title = service?.let { shadowOf(it.get()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE) }
        println("   ringing ids: ${AlarmService.ringingAlarmIds}; notification: $title; sound playing: ${players.any { it.isPlaying }}")

        val ringing = AlarmService.ringingAlarmIds.firstOrNull() ?: ids.first()
        val stopped = call("stopAlarm", mapOf("id" to ringing, "action" to "4Delete", "formattedDateUI" to scheduledAt(ringing)))
        // A stopService request is likewise only recorded, so when one was made the service's
        // onDestroy, which releases the player and vibrator, is run by hand.
        if (shadowOf(app).nextStoppedService != null) service?.destroy()
        println("4. stopAlarm $ringing: $stopped; still scheduled: ${call("isAlarmReceiverIntentExist", mapOf("id" to ringing))}; ringing ids: ${AlarmService.ringingAlarmIds}")

        println("5. The Dart side keeps a list copy; the time zone changes")
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The UI list copy is written under the Dart side's prefix before the broadcast. The
        // sub-id keys read below use each entry's "id" (1, 2, ...), not the generated alarm ids.
        prefs.edit().putString("flutter.alarm-list-copy", uiAlarms.toString()).commit()
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        for (index in ids.indices) {
            val subIds = prefs.getString("flutter.alarm-sub-${index + 1}", null)
            println("   UI alarm ${index + 1}: new sub-alarm ids $subIds, scheduled for ${subIds?.split(",")?.map { scheduledAt(it.toInt()) }}")
        }
    }
}
