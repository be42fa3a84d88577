/*
 * Drives TimezoneChangeReceiverv2 both through an ACTION_TIMEZONE_CHANGED broadcast and by direct
 * calls. The broadcast test seeds flutter.alarm-list-copy with three entries and checks the
 * results. Earlier stored alarms must be replaced by sub-alarms for each enabled entry, each
 * linked both ways through the sub and main keys and scheduled with AlarmManager. Firing one of
 * them must be logged. The second test checks the dates that createNewAlarmSchedules returns for a
 * weekly and a one-shot entry.
 */
package com.zenmerex.alarm

import android.content.Intent
import com.zenmerex.alarm.alarm.TimezoneChangeReceiverv2
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimezoneChangeTest {
    private val host = PluginHost()

    /**
     * Has the shape of a list-copy entry: days is a comma list of two-letter weekdays, empty for a
     * one-shot, and isDisable 1 marks an entry that gets no sub-alarms.
     */
    private fun uiAlarm(id: Int, date: Date, days: String, isDisable: Int = 0) = JSONObject(mapOf(
        "id" to id, "title" to "Alarm $id", "alarmDateTime" to PluginHost.DB_FORMAT.format(date),
        "dateUpdated" to PluginHost.DB_FORMAT.format(Date()), "days" to days, "isDisable" to isDisable,
        "soundPath" to PluginHost.AUDIO, "volume" to 0.8, "vibrate" to true
    ))

    /**
     * Today at the given time, which may already have passed.
     */
    private fun at(hour: Int, minute: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun aTimeZoneChangeStoresAndSchedulesTheListCopysSubAlarms() {
        host.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        host.idle()
        // With a default of true, this passes only if the receiver wrote the flag as false, even
        // with no list copy stored.
        assertFalse(host.prefs.getBoolean("flutter.isTrrRunning", true))

        // Sound 80 keeps this id apart from the list's alarms, and the broadcast must remove it.
        val stale = host.storeAlarm(PluginHost.minutesFromNow(30), sound = 80)
        val list = JSONArray().put(uiAlarm(1, at(7, 30).time, "Mo,We"))
            .put(uiAlarm(2, PluginHost.minutesFromNow(90), "")).put(uiAlarm(3, at(9, 0).time, "", isDisable = 1))
        host.prefs.edit().putString("flutter.alarm-list-copy", list.toString()).commit()

        host.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        host.idle()

        assertNull(host.storage.getAlarm(stale))
        val triggers = shadowOf(host.alarmManager).scheduledAlarms.map { it.triggerAtMs }
        for (ui in 1..2) {
            val subIds = host.prefs.getString("flutter.alarm-sub-$ui", null)!!.split(",").map { it.toInt() }
            assertTrue(subIds.isNotEmpty())
            for (subId in subIds) {
                val date = Date(JSONObject(host.storage.getAlarm(subId)!!).getLong("dateTime") / 1000)
                // Dropping the last five digits (two for sound, three for the counter) leaves the
                // sub-alarm's own HHmm: 07:30 gives 730, with the leading zero gone because the id
                // is a number.
                assertEquals(SimpleDateFormat("HHmm").format(date).trimStart('0'), subId.toString().dropLast(5))
                assertEquals(ui, host.prefs.getInt("flutter.alarm-main-$subId", 0))
                // Every sub-alarm needs an AlarmManager trigger within one second of its stored
                // time.
                assertTrue(triggers.any { abs(it - date.time) < 1000 })
            }
        }
        // The disabled entry gets no sub list, yet it stays in the copy below, in its original
        // place.
        assertNull(host.prefs.getString("flutter.alarm-sub-3", null))
        assertEquals(listOf(1, 2, 3), JSONArray(host.prefs.getString("flutter.alarm-list-copy", null)).let { copy ->
            (0 until copy.length()).map { copy.getJSONObject(it).getInt("id") }
        })
        assertFalse(host.prefs.getBoolean("flutter.isTrrRunning", true))
        // The receiver ends by sending a stop event with id 0.
        assertEquals(mapOf("id" to 0, "method" to "stop"), host.events.last())

        val next = shadowOf(host.alarmManager).peekNextScheduledAlarm()!!
        // Firing the earliest trigger must log a line that carries that PendingIntent's request
        // code.
        shadowOf(host.alarmManager).fireAlarm(next)
        host.idle()
        assertTrue(host.logged("${shadowOf(next.operation).requestCode} – 55AAK – C4A1 =55-2 VALIDATION OK"))
    }

    @Test
    fun newSchedulesCoverEachListedWeekdayAheadAndMoveAPassedOneShotToTomorrow() {
        val receiver = TimezoneChangeReceiverv2()
        val now = Date()
        val weekly = receiver.createNewAlarmSchedules(uiAlarm(1, at(7, 30).time, "Mo,We"), at(7, 30).time, host.app)
        val end = Calendar.getInstance().apply { add(Calendar.WEEK_OF_YEAR, 3) }.time
        // Takes every Monday and Wednesday at 07:30 from today through day 21 that falls after now
        // and before three weeks from now. At Tuesday 08:00 that is six dates: Wed, Mon, Wed, Mon,
        // Wed, Mon.
        val expected = (0..21).map { at(7, 30).apply { add(Calendar.DAY_OF_YEAR, it) }.time }.filter {
            it.after(now) && it.before(end) &&
                Calendar.getInstance().apply { time = it }.get(Calendar.DAY_OF_WEEK) in setOf(Calendar.MONDAY, Calendar.WEDNESDAY)
        }
        // Sorting keeps the check independent of the order the receiver returns the dates in.
        assertEquals(expected, weekly.sorted())

        val oneShot = receiver.createNewAlarmSchedules(uiAlarm(2, at(0, 0).time, ""), at(0, 0).time, host.app)
        // Midnight today is already past at any later moment, so the one-shot is expected once,
        // tomorrow at 00:00.
        assertEquals(listOf(at(0, 0).apply { add(Calendar.DAY_OF_YEAR, 1) }.time), oneShot)
    }
}
