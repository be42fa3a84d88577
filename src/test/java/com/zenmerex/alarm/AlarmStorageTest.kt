/*
 * Checks AlarmStorage on each test's own PluginHost. It covers three things: how alarm ids are
 * built from a time, a sound and a running counter; how deleting a parent id clears its sub-id
 * list and the links back; and how alarm JSON passes through fromJson and storage. The expected
 * values show the id layout the other tests rely on.
 */
package com.zenmerex.alarm

import com.google.gson.Gson
import com.zenmerex.alarm.models.AlarmSettings
import com.zenmerex.alarm.models.NotificationSettings
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmStorageTest {
    private val host = PluginHost()
    private val storage = host.storage

    /**
     * Only the id varies, since every other positional value is fixed, so the counter queries
     * below see nothing but the stored ids.
     */
    private fun save(id: Int) = storage.saveAlarm(
        AlarmSettings(id, Date(), "a.mp3", NotificationSettings("t", "b", null), true, true, null, 0.0, false, true, emptyMap(), false)
    )

    @Test
    fun theIdCounterIsTheHighestStoredForTheSameTimeAndSound() {
        // With nothing stored the counter is 0, so the first id for time 730 and sound 70 joins
        // 730, 70 and a three-digit counter of 001 into 73070001.
        assertEquals(0, storage.getCurrentAlarmIncrementalID(730, 70))
        assertEquals(73070001, storage.generateAlarmId(730, 70))

        listOf(73070001, 73070004, 73080009, 123070007).forEach(::save)
        // Only 73070001 and 73070004 share time 730 and sound 70. The id 73080009 has sound 80 and
        // 123070007 has time 1230, so the highest counter is 4 and the next id ends in 005.
        assertEquals(4, storage.getCurrentAlarmIncrementalID(730, 70))
        assertEquals(73070005, storage.generateAlarmId(730, 70))
        assertEquals(140570001, storage.generateAlarmId(1405, 70))
    }

    @Test
    fun deleteSubIdRemovesTheListAndEachLinkBack() {
        // Sub list 5 names two ids, and each links back to main 5. The link for 99970001 points to
        // main 6 and must be the only key left.
        host.prefs.edit().putString("flutter.alarm-sub-5", "73070001,73070002")
            .putInt("flutter.alarm-main-73070001", 5).putInt("flutter.alarm-main-73070002", 5)
            .putInt("flutter.alarm-main-99970001", 6).commit()

        storage.deleteSubId(5)

        assertEquals(setOf("flutter.alarm-main-99970001"), host.prefs.all.keys)
    }

    @Test
    fun fromJsonReadsMicrosecondsAsMillisWhileTheStoredAlarmKeepsItsNumber() {
        val json = Gson().toJson(mapOf(
            "id" to 73070001, "dateTime" to 1_700_000_000_000_000L, "assetAudioPath" to "a.mp3",
            "notificationSettings" to mapOf("title" to "t", "body" to "b")
        ))
        val settings = AlarmSettings.fromJson(json)!!
        // The incoming dateTime is in microseconds, so the Date gets it divided by 1000, and
        // fields absent from the JSON come out false or empty.
        assertEquals(1_700_000_000_000L, settings.dateTime.time)
        assertFalse(settings.warningNotificationOnKill || settings.preview)
        assertTrue(settings.alarmInfo.isEmpty())

        storage.saveAlarm(settings)
        // Storage keeps the number exactly as given, and getJsonAlarm reads it back without
        // dividing by 1000, unlike fromJson.
        assertEquals(1_700_000_000_000_000L, JSONObject(storage.getAlarm(73070001)).getLong("dateTime"))
        assertEquals(1_700_000_000_000_000L, storage.getJsonAlarm(73070001)!!.dateTime.time)
        assertEquals(settings.notificationSettings, storage.getJsonAlarm(73070001)!!.notificationSettings)

        // Truncated JSON and an id that was never stored both give null rather than throwing.
        assertNull(AlarmSettings.fromJson("{\"id\": 1"))
        assertNull(storage.getJsonAlarm(1))
    }
}
