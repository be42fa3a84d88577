/*
 * Tests what happens when an alarm fires. It covers AlarmReceiver deciding from the stored alarm
 * and the intent whether to start or stop AlarmService, and the service's notification, sound,
 * vibration, flashlight and fade. It also covers the checks that match an id's clock-time part
 * against a time. PluginHost supplies the application, storage and method calls, and a fake camera
 * with a flash makes the torch state readable.
 */
package com.zenmerex.alarm

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import com.zenmerex.alarm.alarm.AlarmPluginService
import com.zenmerex.alarm.alarm.AlarmReceiver
import com.zenmerex.alarm.alarm.AlarmService
import java.time.Duration
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlarmFiringTest {
    private val host = PluginHost()
    /**
     * Camera "0" reports a flash unit, so turning the flashlight on or off shows up in
     * getTorchMode("0").
     */
    private val cameras = shadowOf(host.app.getSystemService(CameraManager::class.java)).apply {
        addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
    }

    private fun fire(id: Int, action: String? = null) {
        // Sends an explicit broadcast to AlarmReceiver with the id, and the action when one is
        // given, then idles so the receiver runs before the checks.
        host.app.sendBroadcast(Intent(host.app, AlarmReceiver::class.java).setAction(action).putExtra("id", id))
        host.idle()
    }

    @Test
    fun aStoredAlarmStartsTheServiceAnOldOneIsRemovedAndAnUnknownIdStartsNothing() {
        val id = host.storeAlarm(Date())
        fire(id)
        val started = shadowOf(host.app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component?.className)
        assertEquals(id, started.getIntExtra("id", 0))
        assertTrue(host.logged("$id – 55AAK – C4A1 =55-2 VALIDATION OK"))
        assertTrue(cameras.getTorchMode("0"))

        // An alarm two minutes in the past starts nothing, and its stored copy is deleted.
        val old = host.storeAlarm(PluginHost.minutesFromNow(-2))
        fire(old)
        assertNull(shadowOf(host.app).nextStartedService)
        assertNull(host.storage.getAlarm(old))

        // With the id listed as ringing, a stop action stops the service while the stored alarm
        // stays.
        val late = host.storeAlarm(PluginHost.minutesFromNow(-2))
        AlarmService.ringingAlarmIds.add(late)
        fire(late, AlarmReceiver.ACTION_ALARM_STOP)
        assertEquals(AlarmService::class.java.name, shadowOf(host.app).nextStoppedService?.component?.className)
        assertNotNull(host.storage.getAlarm(late))
        // The list is static, so it is cleared to keep later tests from seeing this id.
        AlarmService.ringingAlarmIds.clear()

        // Sound value 80 marks a snoozed id, and such an alarm still starts although it is two
        // minutes old.
        val snoozed = host.storeAlarm(PluginHost.minutesFromNow(-2), sound = 80)
        fire(snoozed)
        assertEquals(snoozed, shadowOf(host.app).nextStartedService.getIntExtra("id", 0))

        fire(12_345_678)
        assertNull(shadowOf(host.app).nextStartedService)

        val shortId = host.storeAlarm(Date(), id = 5001)
        fire(shortId)
        assertEquals(shortId, shadowOf(host.app).nextStartedService.getIntExtra("id", 0))
    }

    @Test
    fun theServiceRingsUntilStoppedOrDestroyed() {
        // Every data source loads as a three-second sound, so the shadow player can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val id = host.setAlarm(PluginHost.minutesFromNow(10))
        shadowOf(host.alarmManager).fireAlarm(shadowOf(host.alarmManager).peekNextScheduledAlarm())
        host.idle()
        val intent = shadowOf(host.app).nextStartedService
        // getIntentData returns the audio data kept when the alarm fired.
        assertEquals(mapOf("assetAudioPath" to PluginHost.AUDIO, "loopAudio" to true, "vibrate" to true, "volume" to 0.5),
            host.call("getIntentData", null))
        assertTrue(cameras.getTorchMode("0"))
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))

        // The recorded start intent is replayed into a built service, since Robolectric only
        // records service starts.
        val controller = Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
        assertEquals(listOf(id), AlarmService.ringingAlarmIds)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Wake", notification.extras.getString(Notification.EXTRA_TITLE))
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals(AlarmReceiver.ACTION_ALARM_STOP, stop.action)
        assertEquals(id, stop.getIntExtra("id", 0))
        assertTrue(players.single().isPlaying && players.single().isLooping)
        assertEquals(0.5f, shadowOf(players.single()).leftVolume)
        assertTrue(vibrator.isVibrating)

        controller.get().onStartCommand(Intent(intent).putExtra(AlarmReceiver.EXTRA_ALARM_ACTION, "STOP_ALARM"), 0, 2)
        assertTrue(AlarmService.ringingAlarmIds.isEmpty())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(cameras.getTorchMode("0"))

        // This run uses the same intent with a one-second fade. Volume starts at 0 and reaches 0.5
        // after one second of looper time through ten 100 ms steps, and destroy then runs the same
        // cleanup as a stop.
        val fading = Robolectric.buildService(AlarmService::class.java, Intent(intent).putExtra("fadeDuration", 1.0))
            .create().startCommand(0, 1)
        assertEquals(0f, shadowOf(players.last()).leftVolume)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.5f, shadowOf(players.last()).leftVolume, 0.001f)
        fading.destroy()
        assertTrue(AlarmService.ringingAlarmIds.isEmpty())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun theIdCarriesTheAlarmsClockTimeAndASnoozeMark() {
        // Times are passed in microseconds, that is milliseconds times 1000, as the Dart side
        // stores them.
        val halfPastSeven = Calendar.getInstance().apply { set(2026, 0, 5, 7, 30, 0) }.timeInMillis * 1000
        val receiver = AlarmReceiver()
        // 73070001 splits into 730, 70 and 001, so it matches 07:30, while 73170001 carries 07:31
        // and does not.
        assertTrue(receiver.isIdAndTimeIsEqual(73070001, halfPastSeven))
        assertFalse(receiver.isIdAndTimeIsEqual(73170001, halfPastSeven))
        assertTrue(AlarmPluginService(host.app).isIdAndTimeIsEqual(73070001, halfPastSeven))
        assertFalse(AlarmPluginService(host.app).isIdAndTimeIsEqual(1_230_70001, halfPastSeven))
        val midnight = Calendar.getInstance().apply { set(2026, 0, 5, 0, 0, 0) }.timeInMillis * 1000
        assertTrue(receiver.isIdAndTimeIsEqual(5001, midnight) && AlarmPluginService(host.app).isIdAndTimeIsEqual(5001, midnight))

        // Only an id whose sound part is 80 counts as snoozed; 80 alone, with no time or counter,
        // does not.
        assertTrue(receiver.isSnoozedAlarmId(73080001))
        assertFalse(receiver.isSnoozedAlarmId(73070001))
        assertFalse(receiver.isSnoozedAlarmId(80))
    }
}
