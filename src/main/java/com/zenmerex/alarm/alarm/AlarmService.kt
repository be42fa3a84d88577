/*
 * Plays one alarm as a foreground service. onStartCommand reads the alarm's id, notification
 * settings, sound and vibration options from the start intent. It posts the notification, records
 * the id in the shared ringingAlarmIds list, and starts the sound with an optional fade and a
 * repeating vibration. stopAlarm undoes all of it and also turns the flashlight off. It runs on a
 * STOP_ALARM action or a null intent and again in onDestroy, so a stop followed by destruction
 * runs it twice.
 */
package com.zenmerex.alarm.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.zenmerex.alarm.models.NotificationSettings
import com.zenmerex.alarm.utils.FlashlightController
import com.zenmerex.alarm.utils.LoggingUtils
import org.json.JSONObject

/**
 * Rings the alarm that AlarmReceiver started it for: a foreground notification, the sound from
 * the host app's Flutter assets and vibration, until STOP_ALARM or onDestroy.
 */
class AlarmService : Service() {
    companion object {
        const val CHANNEL_ID = "alarm_service_channel"

        /** The ids of the alarms ringing now. */
        val ringingAlarmIds = mutableListOf<Int>()
    }

    private var alarmId: Int? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val handler = Handler(Looper.getMainLooper())
    private val logger = LoggingUtils()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart delivers, is handled like STOP_ALARM, so a restarted
        // service does not ring without alarm data.
        if (intent == null || intent.getStringExtra(AlarmReceiver.EXTRA_ALARM_ACTION) == "STOP_ALARM") {
            stopAlarm()
            stopSelf()
            return START_NOT_STICKY
        }
        val id = intent.getIntExtra("id", 0)
        val settings = NotificationSettings.fromJson(JSONObject(intent.getStringExtra("notificationSettings") ?: "{}"))
        // The alarm id doubles as the foreground notification id, so alarms with different ids get
        // separate notifications.
        startForeground(id, buildNotification(id, settings, intent.getBooleanExtra("fullScreenIntent", true)))
        alarmId = id
        ringingAlarmIds.add(id)
        logger.log(this, "AlarmService", "$id - Alarm ringing")

        playSound(
            intent.getStringExtra("assetAudioPath"),
            intent.getBooleanExtra("loopAudio", true),
            intent.getDoubleExtra("volume", 1.0).toFloat(),
            intent.getDoubleExtra("fadeDuration", 0.0)
        )
        if (intent.getBooleanExtra("vibrate", true)) {
            vibrator = getSystemService(Vibrator::class.java)?.apply {
                // The waveform 0, 500, 500 with repeat index 0 waits 0 ms, vibrates 500 ms, pauses
                // 500 ms and loops from the start until cancel is called.
                vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 500), 0))
            }
        }
        return START_STICKY
    }

    private fun buildNotification(id: Int, settings: NotificationSettings, fullScreen: Boolean): Notification {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH)
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(settings.title)
            .setContentText(settings.body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
        // The stop action's broadcast uses the alarm id as request code, so each alarm keeps its
        // own stop intent, and FLAG_UPDATE_CURRENT refreshes its id extra.
        settings.stopButton?.let { label ->
            val stopIntent = Intent(this, AlarmReceiver::class.java)
                .setAction(AlarmReceiver.ACTION_ALARM_STOP)
                .putExtra("id", id)
            builder.addAction(Notification.Action.Builder(null, label, PendingIntent.getBroadcast(this, id, stopIntent, flags)).build())
        }
        if (fullScreen) {
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                builder.setFullScreenIntent(PendingIntent.getActivity(this, id, it, flags), true)
            }
        }
        return builder.build()
    }

    /** Plays flutter_assets/<path>; with a fade the volume rises from 0 in tenths of a second. */
    private fun playSound(path: String?, loop: Boolean, volume: Float, fadeSeconds: Double) {
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            assets.openFd("flutter_assets/$path").use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            player.isLooping = loop
            player.prepare()
            // Fade example: 1.0 s gives 10 steps, and step k runs k × 100 ms after start at volume
            // × k / 10. With volume 0.5 the level reaches 0.5 at 1 s. With no fade the player
            // starts at full volume.
            val steps = (fadeSeconds * 10).toInt()
            val startVolume = if (steps > 0) 0f else volume
            player.setVolume(startVolume, startVolume)
            player.start()
            for (step in 1..steps) {
                handler.postDelayed({ mediaPlayer?.setVolume(volume * step / steps, volume * step / steps) }, step * 100L)
            }
        } catch (e: Exception) {
            // Any failure here, including a null path that becomes "flutter_assets/null", is only
            // logged; the notification and vibration still go ahead.
            logger.log(this, "AlarmService", "Error playing sound $path: ${e.message}")
        }
    }

    private fun stopAlarm() {
        // Pending fade steps are removed first, so none from this ring changes the volume later.
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
        vibrator = null
        FlashlightController(this).toggleFlashlight(false)
        alarmId?.let {
            ringingAlarmIds.remove(it)
            logger.log(this, "AlarmService", "$it - Alarm stopped")
        }
        alarmId = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        stopAlarm()
        super.onDestroy()
    }
}
