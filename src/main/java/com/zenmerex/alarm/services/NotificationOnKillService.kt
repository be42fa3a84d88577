package com.zenmerex.alarm.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Runs while alarms are set with warningNotificationOnKill. When the user removes the app's task,
 * it tells them, with the title and body it was started with, that the alarms may not ring.
 */
class NotificationOnKillService : Service() {
    companion object {
        const val CHANNEL_ID = "alarm_kill_warning_channel"
        const val NOTIFICATION_ID = 88888
    }

    private var title: String? = null
    private var body: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        title = intent?.getStringExtra("title") ?: title
        body = intent?.getStringExtra("body") ?: body
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Alarm warnings", NotificationManager.IMPORTANCE_HIGH))
        manager.notify(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .build()
        )
        super.onTaskRemoved(rootIntent)
    }
}
