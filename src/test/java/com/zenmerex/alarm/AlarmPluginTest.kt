/*
 * Tests the method-channel side through PluginHost. It covers setAlarm scheduling an alarm clock
 * in AlarmManager and rejecting bad arguments, and the immediate broadcast for alarms a few
 * seconds away. It also covers stopAlarm removing the schedule, the kill-warning service, and
 * LoggingUtils writing a log file and emitting an event.
 */
package com.zenmerex.alarm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.zenmerex.alarm.alarm.AlarmService
import com.zenmerex.alarm.services.NotificationOnKillService
import com.zenmerex.alarm.utils.LoggingUtils
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class AlarmPluginTest {
    private val host = PluginHost()

    @Test
    fun setAlarmHoldsTheAlarmClockAtItsTimeAndRejectsBadArguments() {
        val date = PluginHost.minutesFromNow(10)
        val id = host.setAlarm(date)

        val alarm = shadowOf(host.alarmManager).peekNextScheduledAlarm()!!
        assertNotNull(alarm.alarmClockInfo)
        assertEquals(id, shadowOf(alarm.operation).requestCode)
        // The trigger time may differ from the requested date by up to 1000 ms.
        assertEquals(date.time.toDouble(), alarm.triggerAtMs.toDouble(), 1000.0)

        // Each failure is read back as its error code: a non-map argument, a map without the alarm
        // fields, and a method the plug-in does not route.
        assertEquals("INVALID_ARGUMENTS", host.call("setAlarm", "not a map"))
        assertEquals("INVALID_ALARM", host.call("setAlarm", mapOf("id" to 1)))
        assertEquals("notImplemented", host.call("snooze", null))

        // With the alarm service removed from the context, setting an otherwise valid stored alarm
        // fails with PARSE_ERROR.
        Shadow.extract<ShadowContextImpl>(host.app.baseContext).removeSystemService(Context.ALARM_SERVICE)
        assertEquals("PARSE_ERROR", host.call("setAlarm", host.arguments(host.storeAlarm(date), date)))
    }

    @Test
    fun anAlarmAtMostFiveSecondsAheadIsBroadcastAtOnceToAlarmReceiver() {
        val id = host.setAlarm(Date(System.currentTimeMillis() + 2_000))
        // Two seconds ahead lies inside the five-second window, so nothing goes to AlarmManager;
        // the broadcast arrives once the looper advances two seconds.
        assertNull(shadowOf(host.alarmManager).peekNextScheduledAlarm())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val started = shadowOf(host.app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component?.className)
        assertEquals(id, started.getIntExtra("id", 0))
    }

    @Test
    fun stopAlarmRemovesTheSchedule() {
        val id = host.setAlarm(PluginHost.minutesFromNow(10))
        assertEquals(true, host.call("isAlarmReceiverIntentExist", mapOf("id" to id)))

        assertEquals(true, host.call("stopAlarm", mapOf("id" to id, "action" to "4Delete", "formattedDateUI" to "10:00")))

        assertEquals(false, host.call("isAlarmReceiverIntentExist", mapOf("id" to id)))
        assertTrue(shadowOf(host.alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun theKillWarningRunsWhileAlarmsAreSetAndShowsWhenTheTaskIsRemoved() {
        // warningOnKill starts NotificationOnKillService alongside the alarm.
        val id = host.setAlarm(PluginHost.minutesFromNow(10), warningOnKill = true)
        val started = shadowOf(host.app).nextStartedService
        assertEquals(NotificationOnKillService::class.java.name, started.component?.className)

        val service = Robolectric.buildService(NotificationOnKillService::class.java, started).create().startCommand(0, 1).get()
        // onTaskRemoved is called directly, as the system would when the task is removed. The
        // service posts the warning with the title and body it was started with.
        service.onTaskRemoved(null)
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val extras = shadowOf(manager).allNotifications.single().extras
        assertEquals("Your alarms may not ring", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You killed the app. Please reopen so your alarms can be rescheduled.", extras.getString(Notification.EXTRA_TEXT))

        // Stopping the one alarm set here also stops the kill-warning service.
        host.call("stopAlarm", mapOf("id" to id))
        assertEquals(NotificationOnKillService::class.java.name, shadowOf(host.app).nextStoppedService?.component?.className)
    }

    @Test
    fun logAppendsToTheHoursFileAndSendsTheEvent() {
        LoggingUtils().log(host.app, "Tag", "hello")

        val now = Date()
        val day = SimpleDateFormat("ddMMyyyy").format(now)
        // The day folder is named ddMMyyyy and the file ddMMyyyyHH, giving one file per hour. Each
        // line reads "yyyy-MM-dd HH:mm:ss, tag, message".
        val file = File(host.app.getExternalFilesDir(null), "UACLogs/Logs/$day/${SimpleDateFormat("ddMMyyyyHH").format(now)}.log")
        assertTrue(file.readText().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, Tag, hello\n")))
        assertEquals(mapOf("id" to 0, "method" to "log", "message" to "hello", "tag" to "Tag"), host.events.last())
    }
}
