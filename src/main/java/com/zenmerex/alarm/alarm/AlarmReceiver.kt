/*
 * Handles an alarm broadcast. It saves the audio settings from the intent, checks the alarm
 * against AlarmStorage, brings the app forward unless the action is a stop, and starts
 * AlarmService in the foreground with the flashlight on. Alarm ids encode the time: dropping the
 * last five digits leaves the hour and minute as H(H)mm, and 80 in the first two of those five
 * digits marks a snoozed alarm. If the stored entry is missing, the broadcast is dropped, and an
 * alarm that is not snoozed, not a preview and more than a minute late is deleted instead of
 * fired. Alarms already listed as ringing in AlarmService are stopped before the new one starts.
 */
package com.zenmerex.alarm.alarm

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.zenmerex.alarm.services.AlarmStorage
import com.zenmerex.alarm.utils.FlashlightController
import com.zenmerex.alarm.utils.LoggingUtils
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import org.json.JSONObject

class AlarmReceiver : BroadcastReceiver() {
    private var logger = LoggingUtils()
    /**
     * Set only after AlarmService has started, to the controller that turned the light on; it
     * stays null if that path is not reached.
     */
    private var flashlightController: FlashlightController? = null

    companion object {
        const val ONE_MINUTE_MS = 60_000L // 1분 = 60,000 밀리초

        /**
         * A broadcast with this action skips the launch activity and is exempt from the one-minute
         * lateness rule, and the service receives EXTRA_ALARM_ACTION set to STOP_ALARM.
         */
        const val ACTION_ALARM_STOP = "com.zenmerex.alarm.ACTION_STOP"
        const val EXTRA_ALARM_ACTION = "EXTRA_ALARM_ACTION"

    }

    /**
     * Drops the five-digit suffix, reads the last two remaining digits as the minute and the rest
     * as the hour. For "73012345" the rest is "730", giving "07:30"; for "512345" the rest is "5",
     * giving hour "00" and minute "05".
     */
    private fun extractTimeFromId(id: String): String {
        if (id.length < 5) return "00:00"

        val timePart = id.substring(0, id.length - 5)

        val hour = if (timePart.length > 2) {
            timePart.substring(0, timePart.length - 2).padStart(2, '0')
        } else {
            "00"
        }
        val minute = timePart.takeLast(2).padStart(2, '0')

        Log.d("TimeZoneChangeReceiver", "Extracted time from ID: $hour:$minute")
        return "$hour:$minute"
    }


    /**
     * Formats the stored time as HHmm in the system zone and compares it with the id minus its
     * last five digits. For 07:30, "0730" becomes "730", which matches id 73012345. Ids of five
     * digits or fewer leave nothing before the suffix, which matches 00:00.
     */
    fun isIdAndTimeIsEqual(id: Int, triggerTime: Long): Boolean {
        val epochSeconds = triggerTime / 1_000_000 // Convert microseconds to seconds
        val instant = Instant.ofEpochSecond(epochSeconds) // Convert seconds to Instant
        val zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())
        val dateTime = Date.from(zonedDateTime.toInstant())
        System.out.println("zonedDateTimezonedDateTime $dateTime")

        // No zone is set on this formatter, so SimpleDateFormat uses the system default, the same
        // zone used for zonedDateTime above.
        val sdf = SimpleDateFormat("HHmm")
        var alarmTime = sdf.format(dateTime)
        // 앞자리의 0을 제거하여 ID의 숫자 형식과 맞춤
        alarmTime = alarmTime.trimStart('0')
        var alarmId: String = id.toString()
        // 맨 뒤의 5자리를 제거
        alarmId = alarmId.dropLast(5)

        System.out.println("Is the time same with the ID: alarmTime=>$alarmTime == id=>$alarmId =  $alarmTime ${alarmId == alarmTime}")

        return alarmId == alarmTime
    }

    /**
     * Drops the last three digits and checks whether the two digits now at the end are "80". For
     * 73080123, "73080" ends in "80", so it is a snooze id. Ids shorter than five characters throw
     * inside the try and yield false.
     */
    fun isSnoozedAlarmId(id: Int): Boolean = try {
        val str = id.toString()
        val idStr = str.substring(0, str.length - 3) // 뒤 3자리 제거
        val lastTwoDigits = idStr.substring(idStr.length - 2, idStr.length) // 마지막 2자리 추출
        lastTwoDigits == "80" // 스누즈 알람 ID 여부 확인
    } catch (e: Exception) {
        false // 예외 발생 시 false 반환
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any exception below, including JSON lookups and date parsing, reaches the single catch
        // at the end, and the receiver returns without firing.
        try {
        // Missing extras default to looping, vibrating and full volume; only the audio path can be
        // null.
        val intentData = mapOf(
            "assetAudioPath" to intent.getStringExtra("assetAudioPath"), // 오디오 파일 경로 가져오기
            "loopAudio" to intent.getBooleanExtra("loopAudio", true), // 오디오 반복 여부 가져오기
            "vibrate" to intent.getBooleanExtra("vibrate", true), // 진동 여부 가져오기
            "volume" to intent.getDoubleExtra("volume", 1.0) // 볼륨 가져오기 (기본값 1.0)
        )

        val id = intent.getIntExtra("id", 0) // 알람 ID 가져오기
            AlarmPlugin.setIntentData(intentData)

            val alarmStorage = AlarmStorage(context)

            alarmStorage.saveAAMIntentData(id, intentData) // Save intent data for later

            val currentTime = System.currentTimeMillis()

            logger.log(context, "AAK", "Current Time : $currentTime - Alarm Time : ${intent.getLongExtra("alarmTime", 0L)}")

            // This extra is used only in log output. Lateness is judged against the stored alarm
            // instead.
            val alarmTime = intent.getLongExtra("alarmTime", 0L)
            val action = intent.action

            var isAlarmInfoValidation = false

            val alarmJson = alarmStorage.getJsonAlarm(id)

            logger.log(context, "AAK", "debugdebugdebug Got Alarm Info: ${alarmJson}")

            // A failed id/time match only changes the logged validation result and the final
            // summary; it does not stop the alarm from firing.
            if (alarmJson != null) {
                isAlarmInfoValidation = isIdAndTimeIsEqual(id, alarmJson.dateTime.time)
            }

            val alarmInfoString = alarmStorage.getAlarm(id)

            logger.log(context, "AAK","AlarmInfo: $alarmInfoString")

            // Without a stored entry, the broadcast ends here, before any activity or service
            // starts.
            if (alarmInfoString == null) {
                logger.log(context, "AAK","[AlarmReceiver.onReceive.jsonObject] alarmInfoString is null using id $id")
                return
            }

                // Only a NullPointerException is caught here. A JSONException from malformed text
                // goes to the outer catch.
                val alarmInfoJson = try {
                 JSONObject(alarmInfoString)
                } catch (e: NullPointerException) {
                    logger.log(context, "AAK","[AlarmReceiver.onReceive.jsonObject] alarmInfoString error parsing using id $id")
                    return
                }

                logger.log(context, "AAK","[AlarmReceiver.onReceive.jsonObject] AlarmInfoJSON: $alarmInfoJson")

                val alarmInfoObj = alarmInfoJson.getJSONObject("alarmInfo")
                val preview = alarmInfoJson.getBoolean("preview")
                val alarmDateTime = alarmInfoObj.getString("alarmDateTime")

                logger.log(context, "AAK","AlarmInfo datetime: $alarmDateTime")
                
                val days = alarmInfoObj.getString("days")

                // Empty pieces are dropped, so a days value of "" or "," counts as one-time and
                // "1,3" counts as a repeat; the result is only logged.
                val daysArray = days.split(",")
                val filteredDays = daysArray.filter { it.isNotEmpty() }
                val isRepeatAlarm = filteredDays.isNotEmpty()

                // Hour and minute come from the id; only the date part is taken from
                // alarmDateTime.
                val timeString = extractTimeFromId(id.toString())

                val hour = timeString.split(":")[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid hour format")
                val minute = timeString.split(":")[1].toIntOrNull() ?: throw IllegalArgumentException("Invalid minute format")

                val dateParts = alarmDateTime.split("T")[0].split("-")
                // Destructuring needs at least three dash-separated numbers before the T. Fewer
                // parts or non-numeric text throw into the outer catch.
                val (year, month, day) = dateParts.map { it.toInt() }

                val newDateTime = LocalDateTime.of(year, month, day, 0, 0)
                .withHour(hour)
                .withMinute(minute)
                .withSecond(0)
                .withNano(0)
                .atZone(ZoneId.systemDefault())
                // newMillis is only written to the log and has no effect on whether the alarm
                // fires.
                val newMillis = newDateTime.toInstant().toEpochMilli()

                    logger.log(context, "AAK", "Is repeat Alarm: $isRepeatAlarm")

            // 알람 정보가 유효한지 확인
            if (alarmJson == null) {
                logger.log(context, "AAK","[AAK-1003] FATAL ERROR! Alarm info is null. Not firing the alarm.")
                return
            }

            // The lateness check below divides the stored dateTime.time by 1000, treating it as
            // microseconds, and compares the result with currentTime in milliseconds. A stored
            // 1,000,000,000 becomes 1,000,000 ms: at 1,060,000 the difference is 60,000 and the
            // alarm is dropped, and at 1,059,999 it proceeds.
            logger.log(context, "AAK","Checking time difference between current time and alarm time DateTime newMillis : ${newMillis} ${alarmJson.dateTime.time / 1000} currentTime $currentTime Diff time ${currentTime - newMillis}")

            // 스누즈된 알람이라면 1분 규칙을 적용하지 않음
            if (isSnoozedAlarmId(id)) {
                // Snooze ids skip the lateness rule, so a late snooze still fires.
                logger.log(context, "AAK", "Snoozed alarm detected, do not execute 1 minute validation")
            } else {
                // 스누즈된 알람이 아닌 경우에만 1분 규칙 적용
                if ((currentTime - alarmJson.dateTime.time/1000 >= ONE_MINUTE_MS && !preview && action != ACTION_ALARM_STOP) ) {
                    // Reached only for non-preview alarms that are not snoozed, and not for a stop.
                    // The alarm is removed from storage before returning.
                    logger.log(context, "AAK","Error: Alarm is more than 1 minute in the past Failed. Not firing the alarm.")
                    // 너무 오래된 알람을 정리

                    alarmStorage.unsaveAlarm(id)
                    return
                }
            }

            var alarmExists = false
            var isServiceStarted = false
            var isFlashlightOn = false

            logger.log(context,"AAK","$id - Alarm Manager Fired")

            logger.log(context,"Alarm","====================== 55AAK started: $id - $alarmTime ==========================")

            // The marker is written into the received intent so that it reaches AlarmService when
            // the extras are copied into the service intent below.
            if (action == AlarmReceiver.ACTION_ALARM_STOP) {
                intent.putExtra(AlarmReceiver.EXTRA_ALARM_ACTION, "STOP_ALARM")
            } else {
                try {

                // 앱의 실행 액티비티 시작
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started. NEW_TASK is required because this context
                // is not an Activity.
                launchIntent?.apply {
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    context.startActivity(this)
                }

                } catch (e: Exception) {
                    // A failed launch is only logged; the service start below still runs.
                    logger.log(context, "AAK", "\t \t \t $id - 55AAK – AAF INITIATION=55-3 FAILED: ${e.message}")
                }
            }


            // Every id already listed as ringing gets a stopService call before the new alarm is
            // started.
            if (AlarmService.ringingAlarmIds.isNotEmpty()) {
                logger.log(context, "AAK", "$id - Overlap alarm found ${AlarmService.ringingAlarmIds}")
                for (alarmId in AlarmService.ringingAlarmIds) {
                    val serviceIntent = Intent(context, AlarmService::class.java).apply {
                        putExtra("id", alarmId)
                    }
                    context.stopService(serviceIntent)
                    logger.log(context, "AAK", "$id - Overlap alarm stopped with Id : ${alarmId}")
                }
            }

            // Storage is read again, and the id must not be in the ringing set as it stands after
            // the stops above. Otherwise the broadcast is logged as a ghost and nothing starts.
            if (AlarmStorage(context).getAlarm(id) != null && !AlarmService.ringingAlarmIds.contains(id)) {
                logger.log(context,"AAK","\t\t\t$id - Alarm Manager Fired, Validation OK")

                logger.log(
                    context,
                    "AAK",
                    "\t \t \t $id – 55AAK – ASP =55-1 EXIST-OK"
                )

                if (isAlarmInfoValidation) {
                    logger.log(
                        context,
                        "AAK",
                        "\t \t \t $id – 55AAK – C4A1 =55-2 VALIDATION OK"
                    )
                } else {
                    logger.log(
                        context,
                        "AAK",
                        "\t \t \t $id – 55AAK – C4A1 =55-2 VALIDATION FAILED"
                    )
                }

                alarmExists = true

               try {
                val serviceIntent = Intent(context, AlarmService::class.java)
                // putExtras copies every extra of the received intent, including id, alarmTime and
                // the stop marker when it is present.
                serviceIntent.putExtras(intent)

                // From API 31 the service is started by sending a foreground-service
                // PendingIntent. Its request code is fixed at 1, so every alarm reuses the same
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this intent's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val pendingIntent = PendingIntent.getForegroundService(context, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    pendingIntent.send()
                } else {
                    context.startForegroundService(serviceIntent)
                }
                // This is reached only if neither start call threw; a start failure also skips the
                // flashlight.
                isServiceStarted = true

                logger.log(context, "AAK","\t \t \t $id - 55AAK – AAF INITIATION=55-3 OK")

                logger.log(context,"AAK","$id - Started AlarmService - OK")

                    try {
                        // A flashlight error is logged without undoing the service start.
                        flashlightController = FlashlightController(context)
                        flashlightController?.toggleFlashlight(true)
                        isFlashlightOn = true

                        logger.log(context, "AAK","\t \t \t $id -  - 55AAK – LED ON=55-5 OK")
                    } catch (e: Exception) {
                        logger.log(context, "AAK","\t \t \t $id -  - 55AAK – LED ON=55-5 FAILED ${e.message}")
                    }

                } catch ( e: Exception) {

                logger.log(context, "AAK","\t \t \t [AAK-1002] $id - 55AAK – AAF INITIATION=55-3 FAILED: ${e.message}")
                }
            } else {

                logger.log(context,"AAK", "\t \t \t $id [AAK-1004] – 55AAK – ASP =55-1 NOT EXIST-FAILED")
                logger.log(context,"AAK","[AAK-1004] $id - Alarm Manager fired but no alarm found (Ghost) - Failed")
            }

            // The summary reports OK only when all four stages succeeded; it changes nothing
            // already started.
            if (isFlashlightOn
                && isAlarmInfoValidation
                && alarmExists
                && isServiceStarted
                 ) {

               logger.log(context, "AAK","\t \t \t $id - 55AAK – SAR =55-Z OK")

            } else {
                logger.log(context, "AAK","\t \t \t $id - 55AAK – SAR =55-Z FAILED")
            }

            } catch (e: Exception) {
                logger.log(context, "AAK", "\t \t \t - 55AAK – AAK INITIATION FATAL ERROR: ${e.message}")
            }
        }
    }
