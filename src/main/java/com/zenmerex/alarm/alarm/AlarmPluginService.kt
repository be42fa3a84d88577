/*
 * Turns Flutter method-channel alarm requests into Android broadcasts for AlarmReceiver and
 * cancels them again. setAlarm converts the call arguments into AlarmSettings, builds an intent
 * carrying the call's options, and then either posts the broadcast on the main thread or registers
 * it with AlarmManager.setAlarmClock, depending on how far away the alarm time is. After
 * scheduling or stopping, the code checks AlarmStorage and whether a matching PendingIntent
 * exists, and logs the outcome of each check for the given uiAction. The in-memory alarmIds list
 * and the notifOnKillEnabled flag are shared between setAlarm and stopAlarm, and together they
 * decide when the kill-warning service is started and stopped.
 */
package com.zenmerex.alarm.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenmerex.alarm.models.AlarmSettings
import com.zenmerex.alarm.services.AlarmStorage
import com.zenmerex.alarm.services.NotificationOnKillService
import com.zenmerex.alarm.utils.LoggingUtils
import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The Context passed to the constructor is the fallback for setAlarm when the caller gives none;
 * the other methods take their Context as a parameter.
 */
class AlarmPluginService(private val context: Context) {
    /**
     * Filled by each successful setAlarm and emptied by stopAlarm. The list can hold duplicates,
     * because setAlarm adds the id again each time the same alarm is set.
     */
    private var alarmIds: MutableList<Int> = mutableListOf()

    /**
     * Keeps the kill-warning service from being started twice. It is set only by
     * setWarningNotificationOnKill and cleared only by disableWarningNotificationOnKill.
     */
    private var notifOnKillEnabled = false
    private var notificationOnKillTitle = "Your alarms may not ring"
    private var notificationOnKillBody = "You killed the app. Please reopen so your alarms can be rescheduled."

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    private var logger: LoggingUtils = LoggingUtils()

    private fun getTranslation(language: String): String {
        return when (language) {
            "fr" -> "sonne"
            "es" -> "está sonando"
            "de" -> "klingelt"
            "ko" -> "울리는 중"
            "pt" -> "está tocando"
            "ja" -> "鳴っています"
            "id" -> "sedang berbunyi"
            else -> "is ringing"
        }
    }

    /**
     * A PendingIntent is matched by component and request code, not by extras, so a bare
     * AlarmReceiver intent with request code alarmId cancels the schedule made with the full
     * intent. getBroadcast here creates the token if none existed and does not cancel it, so
     * isAAMRegistered can still report true for this id afterwards.
     */
    fun cancelAAMSchedule(context: Context, alarmId: Int) {
        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, flags)

        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            logger.log(context, "AlarmPlugin", "Attempting to cancel AAM Schedule for Alarm with ID: $alarmId")
            alarmManager.cancel(pendingIntent)
            logger.log(context, "AlarmPlugin", "Successfully cancelled AAM Schedule for Alarm with ID: $alarmId")
            Log.d("TimeZoneChangeReceiver", "Alarm cancelled successfully for ID: $alarmId")
        } catch (e: Exception) {
            logger.log(context, "AlarmPlugin", "Error: Exception encountered while cancelling AAM Schedule for Alarm with ID: $alarmId: ${e.message}")
            Log.e("TimeZoneChangeReceiver", "Exception while rescheduling alarm: ${e.message}", e)
        }

    }

    /**
     * The returned intent is used both for the direct broadcast and for the PendingIntent, so
     * every option the receiver reads has to be copied in by setIntentExtras.
     */
    fun createAlarmIntent(context: Context, call: MethodCall, id: Int?): Intent {

        logger.log(context, "AlarmPlugin", "Creating alarm intent for id: ${id}")

        val intent = Intent(context, AlarmReceiver::class.java)

        logger.log(context, "AlarmPlugin", "intent object created")
        setIntentExtras(intent, call, id)
        logger.log(context, "AlarmPlugin", "intent extras set")

        return intent
    }

    fun disableWarningNotificationOnKill(context: Context) {
        val intent = Intent(context, NotificationOnKillService::class.java)
        context.stopService(intent)
        notifOnKillEnabled = false
    }

    /**
     * Registers the alarm with AlarmManager first and then runs three checks, each logged per
     * uiAction: C2 (the alarm is in storage), C3A1 (the PendingIntent exists, the alarm is stored,
     * and its id prefix matches its hour and minute), and A1 (the PendingIntent exists). The
     * checks only write logs and never undo the schedule.
     */
    fun handleDelayedAlarm(context: Context, intent: Intent, delayInSeconds: Int, id: Int, enableNotificationOnKill: Boolean) {
        try {
            // Because delayInSeconds was truncated by setAlarm, this can fall up to a second
            // before the stored time. For example, a stored 07:30:00.000 with a real gap of 125.7
            // s gives a delay of 125, so the trigger is at 07:29:59.3.
            val triggerTime = System.currentTimeMillis() + delayInSeconds * 1000L

            val alarmStorage = AlarmStorage(context)

            val actionOrigin = intent.getStringExtra("uiAction") ?: "N/A"
            // The log time is taken one second after the trigger. In the example above, 07:29:59.3
            // plus 1 s is 07:30:00.3, which prints as "07:30" instead of "07:29".
            val formattedDate = SimpleDateFormat("HH:mm").format(Date(triggerTime + 1000))

            var C2Passed = false
            // For "3Enable" the storage lookup is skipped and C2 counts as passed. Any other
            // origin, including the "N/A" default, needs the alarm to be in AlarmStorage.
            if (actionOrigin == "3Enable") {
                C2Passed = true
            }
            else {
                if (alarmStorage.getAlarm(id) == null) {
                    C2Passed = false
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C2 =1-4 VALIDATION-FAILED")
                }
                else {
                    C2Passed = true
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C2 =1-4 VALIDATION-OK")
                }
            }

            // The request code is the alarm id, so setting an alarm with an id that already has a
            // PendingIntent replaces that intent's extras and reschedules it rather than adding a
            // second alarm.
            val pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: throw IllegalStateException("AlarmManager not available")

            val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)
            // The same PendingIntent is passed as both the show intent of AlarmClockInfo and the
            // operation that fires at triggerTime.
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)

            // The warning service is started only on the first alarm that asks for it while the
            // service is off. Alarms that do not ask for it leave the service as it is.
            if (enableNotificationOnKill && !notifOnKillEnabled) setWarningNotificationOnKill(context)

            println("alarmSetting1 ${alarmStorage.getAlarm(id)}")

            var C3IsDateTimeChangedPassed = false

            val alarmJson = alarmStorage.getJsonAlarm(id)

            var isIdAndTimeIsEqual = false

            // The stored alarm may be missing (e.g., it was deleted)
            if (alarmJson != null) {
                // dateTime.time is passed through unchanged, and isIdAndTimeIsEqual divides it by
                // 1,000,000 to get epoch seconds.
                isIdAndTimeIsEqual = isIdAndTimeIsEqual(alarmJson.id, alarmJson.dateTime.time)
            }

            // The first two conditions normally hold right after setAlarmClock, so this check
            // mostly depends on the id-versus-time comparison. Origins other than "3Enable" and
            // "1Add" get no log line here.
            if (isAAMRegistered(context,id, intent) && (alarmStorage.getAlarm(id) != null) && isIdAndTimeIsEqual) {
                C3IsDateTimeChangedPassed = true
                if (actionOrigin == "3Enable") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C3A1 =3-5 VALIDATION-OK")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C3A1 =1-5 VALIDATION-OK")
                }
            }
            else {
                C3IsDateTimeChangedPassed = false
                if (actionOrigin == "3Enable") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C3A1 =3-5 VALIDATION-FAILED")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – C3A1 =1-5 VALIDATION-FAILED")
                }
            }


            var A1Passed = false
            // Uses the same full intent as the schedule, so it reports true whenever the
            // PendingIntent created just above still exists.
            if (isAAMRegistered(context, id, intent)) {
                A1Passed = true
                if (actionOrigin == "3Enable") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – A1 =3-6 VALIDATION-OK")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – A1 =1-6 VALIDATION-OK")
                }
            }
            else {
                A1Passed = false
                if (actionOrigin == "3Enable") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – A1 =3-6 VALIDATION-FAILED")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDate} - ${actionOrigin} – A1 =1-6 VALIDATION-FAILED")
                }
            }

            // SAR counts as OK only when all three checks passed. A failed C2 for an origin other
            // than "3Enable" therefore also fails SAR.
            if (C2Passed && C3IsDateTimeChangedPassed && A1Passed) {
                if (actionOrigin == "3Enable") {
                    logger.log(context, "Alarm", "\t \t \t ============ \t ${id} - ${formattedDate} - ${actionOrigin} – SAR =3-Z OK")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "Alarm", "\t \t \t ============ \t ${id} - ${formattedDate} - ${actionOrigin} – SAR =1-Z OK")
                }
            }
            else {
                if (actionOrigin == "3Enable") {
                    logger.log(context, "Alarm", "\t \t \t ============ \t ${id} - ${formattedDate} - ${actionOrigin} – SAR =3-Z FAILED========")
                }
                else if (actionOrigin == "1Add") {
                    logger.log(context, "Alarm", "\t \t \t ============ \t ${id} - ${formattedDate} - ${actionOrigin} – SAR =1-Z FAILED========")
                }
            }
        }
        catch (e: ClassCastException) {
            Log.e("AlarmPlugin", "AlarmManager service type casting failed", e)
            // Every failure is logged and rethrown, so setAlarm's catch turns it into a
            // PARSE_ERROR reply even though the alarm may already have been registered.
            throw e
        }
        catch (e: IllegalStateException) {
             // Handle the case where AlarmManager service is null or not available
            Log.e("AlarmPlugin", "AlarmManager service not available", e)
            throw e
        }
        catch (e: Exception) {
            // Handle other potential exceptions
            Log.e("AlarmPlugin", "Error in handling delayed alarm", e)
            throw e
        }

    }

    /**
     * The broadcast is sent through a main-thread Handler, not through AlarmManager. No
     * PendingIntent is created, so isAAMRegistered and stopAlarm do not see this alarm, and a
     * negative delay from a past time makes it fire as soon as the looper runs the callback.
     */
    fun handleImmediateAlarm(context: Context, intent: Intent, delayInSeconds: Int) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            context.sendBroadcast(intent)
        }, delayInSeconds * 1000L)
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a token. The result is
     * true only if a PendingIntent with this request code and an equivalent intent (same
     * component; extras are ignored) still exists.
     */
    fun isAAMRegistered(context: Context, id: Int, intent: Intent): Boolean {
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags)
        return pendingIntent != null
    }

    /**
     * A bare AlarmReceiver intent is enough here because extras play no part in the match.
     */
    fun isAlarmReceiverIntentExist(context: Context, id: Int): Boolean {
        return isAAMRegistered(context, id, Intent(context, AlarmReceiver::class.java))
    }

    /**
     * Compares the hour and minute of triggerTime, in the device time zone, with the id's digits
     * after the last five are dropped.
     */
    fun isIdAndTimeIsEqual(alarmIdCandidate: Int, triggerTime: Long): Boolean {

        // triggerTime is divided by 1,000,000, so it is read as microseconds since the epoch.
        val zonedDateTimeInstant = ZonedDateTime.ofInstant(
                Instant.ofEpochSecond(triggerTime / 1000000),
                ZoneId.systemDefault()
        )

        val date = Date.from(zonedDateTimeInstant.toInstant())

        println("zonedDateTimezonedDateTime $date")

        val formatter = SimpleDateFormat("HHmm")
        // Example: 07:30 formats as "0730" and trims to "730". An id of 73012345 drops five digits
        // to "730", so the two are equal. Leading zeros are removed so that the time matches an
        // id, which as an Int cannot start with zero.
        val alarmTime = formatter.format(date).trimStart('0')
        // The id starts with the alarm time; drop its last five digits
        val idTime = (alarmIdCandidate.toString()).dropLast(5)
        println("Is the time same with the ID: alarmTime=>$alarmTime == id=>$idTime =  $alarmTime ${idTime == alarmTime}")
        return idTime == alarmTime
    }

    /**
     * Replies exactly once on every path. Invalid arguments give INVALID_ARGUMENTS, a null parse
     * gives INVALID_ALARM, any exception gives PARSE_ERROR, and otherwise the reply is
     * success(true).
     */
    fun setAlarm(call: MethodCall, result: MethodChannel.Result, context: Context? = null)
    {
        // The arguments must be a map. Any other type, or null, becomes null here and falls
        // through to INVALID_ARGUMENTS.
        val alarmJsonMap = call.arguments as? Map<*,*>
        val ctx = context ?: this.context

        Log.d("TimeZoneChangeReceiver", ",  GOT THE ALARM JSON MAP: $alarmJsonMap")
        if (alarmJsonMap != null) {
            try {
                logger.log(ctx, "AlarmPlugin", "Received alarmJsonMap: $alarmJsonMap")
                logger.log(ctx, "setAlarm", "[AlarmPluginService.setAlarm] Received alarmJsonMap: $alarmJsonMap")

                // The map is turned back into JSON text so that AlarmSettings.fromJson can parse
                // it. Anything thrown by the conversion or the parse is caught below.
                val json = com.google.gson.Gson().toJson(alarmJsonMap)

                val alarmSettings = AlarmSettings.fromJson(json)
                logger.log(ctx, "AlarmPlugin", "GOT alarmJsonMap: $alarmJsonMap")
                logger.log(ctx, "setAlarm", "[AlarmPluginService.setAlarm] GOT alarmJsonMap: $alarmJsonMap")
                if (alarmSettings != null) {
                    logger.log(ctx, "setAlarm", "[AlarmPluginService.setAlarm] Alarm was not null! $alarmSettings")
                    println("Original Time ${alarmSettings.dateTime.time} ${System.currentTimeMillis()}")

                    val intent = createAlarmIntent(ctx, call, alarmSettings.id)
                    // Integer division truncates toward zero. For example, 10,900 ms gives 10 s
                    // and takes the delayed path, while 5,999 ms gives 5 s and takes the immediate
                    // path.
                    val delayInSeconds = (alarmSettings.dateTime.time - System.currentTimeMillis()) / 1000
                    Log.d("TimeZoneChangeReceiver", "Delay in seconds: $delayInSeconds")

                    // Alarms within five seconds, and alarms whose time has already passed (a
                    // negative delay), are sent directly instead of going through AlarmManager.
                    if (delayInSeconds <= 5) {
                        Log.d(
                            "TimeZoneChangeReceiver",
                            "Handling immediate alarm"
                        )
                        handleImmediateAlarm(ctx, intent, delayInSeconds.toInt())
                    } else {
                        Log.d(
                            "TimeZoneChangeReceiver",
                            "Scheduling delayed alarm"
                        )
                        handleDelayedAlarm(
                            ctx, //Context
                            intent, //Intent
                            delayInSeconds.toInt(), //delay
                            alarmSettings.id, //id
                            alarmSettings.warningNotificationOnKill //warning on kill
                        )
                    }

                    // Recorded on both paths, including immediate alarms that have no
                    // PendingIntent, so stopAlarm's removal decides when the kill warning is
                    // turned off.
                    alarmIds.add(alarmSettings.id)
                    result.success(true)

                } else {
                    result.error("INVALID_ALARM", "Failed to parse alarm JSON", null)
                    logger.log(ctx, "AlarmPlugin", "[AlarmPluginService.setAlarm] Failed to parse alarm JSON")
                }
            } catch (e: Exception) {
                result.error("PARSE_ERROR", "Error parsing alarmJsonMap", e.message)
                logger.log(ctx, "[AlarmPluginService.setAlarm] AlarmPlugin", "Error parsing alarmJsonMap: ${e.message}")
            }
        } else {
            result.error("INVALID_ARGUMENTS", "Invalid arguments provided for setAlarm", null)
            logger.log(ctx, "[AlarmPluginService.setAlarm] AlarmPlugin", "Invalid arguments provided for setAlarm")
        }

    }

    /**
     * Missing options fall back to defaults: loopAudio, vibrate and fullScreenIntent become true
     * and fadeDuration becomes 0.0. assetAudioPath, volume and action are copied as given, which
     * may be null.
     */
    fun setIntentExtras(intent: Intent, call: MethodCall, id: Int?) {
        intent.putExtra("id", id)
        intent.putExtra("assetAudioPath", call.argument<String>("assetAudioPath"))
        intent.putExtra("loopAudio", call.argument<Boolean>("loopAudio") ?: true)
        intent.putExtra("vibrate", call.argument<Boolean>("vibrate") ?: true)
        Log.d("AlarmPlugin", "Setting volume")
        intent.putExtra("volume", call.argument<Serializable>("volume"))
        Log.d("AlarmPlugin", "Setting fadeDuration")
        intent.putExtra("fadeDuration", call.argument<Double>("fadeDuration") ?: 0.0)
        intent.putExtra("fullScreenIntent", call.argument<Boolean>("fullScreenIntent") ?: true)
        // The call's "action" argument is stored as "uiAction", the key that handleDelayedAlarm
        // reads to choose which check logs to write.
        intent.putExtra("uiAction", call.argument<String>("action"))

        val notificationSettingsMap: Map<String, Any?>? = call.argument("notificationSettings")
        val gson = com.google.gson.Gson()
        // A missing notificationSettings map is serialized as an empty map, so the extra is always
        // a JSON object string and never absent.
        val nsJsonString = gson.toJson(notificationSettingsMap ?: mapOf<String, Any?>())
        intent.putExtra("notificationSettings", nsJsonString)
    }

    /**
     * Passes the current title and body to the service, and sets the flag only after startService
     * returns without throwing.
     */
    fun setWarningNotificationOnKill(context: Context) {
        val intent = Intent(context, NotificationOnKillService::class.java)
        intent.putExtra("title", notificationOnKillTitle)
        intent.putExtra("body", notificationOnKillBody)
        context.startService(intent)
        notifOnKillEnabled = true
    }

    /**
     * Stops ringing, cancels any schedule, updates the in-memory id list, and then logs checks for
     * "2Disable" and "4Delete": C2 (a schedule was found), C3A1 (the alarm is no longer stored),
     * and A3 (no PendingIntent remains). It replies only when a result is given.
     */
    fun stopAlarm(id: Int, actionOrigin: String? = null, formattedDateUI: String? = null, context: Context, result: MethodChannel.Result? = null) {
        // The service is stopped only for ids that AlarmService reports as currently ringing. A
        // scheduled alarm that is not ringing skips this step.
        if (AlarmService.ringingAlarmIds.contains(id)) {
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "STOP_ALARM"
            intent.putExtra("id", id)

            context.stopService(intent)
        }

        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        // With FLAG_NO_CREATE this lookup creates no token, so it finds one only when the alarm was
        // scheduled.
        val checkFlags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        val existingPendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, checkFlags)
        val alarmStorage = AlarmStorage(context)

        existingPendingIntent?.let {
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C2 =2-5 VALIDATION-OK")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C2 =4-4 VALIDATION-OK")
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(it)
            Log.d("Alarm", "$id, Alarm canceled")

            // Cancelling the PendingIntent itself, not only the AlarmManager entry, makes the
            // later FLAG_NO_CREATE lookup return null, so the A3 check can report NOT EXIST-OK.
            it.cancel()

            Log.d("Alarm", "$id PendingIntent canceled")

        } ?: run {
            Log.d("Alarm", "No alarm to cancel")
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C2 =2-5 VALIDATION-FAILED")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C2 =4-4  VALIDATION-FAILED")
            }
        }

        // Removes one occurrence of the id. If setAlarm added the same id twice, one copy remains
        // and the warning service keeps running.
        alarmIds.remove(id)
        if (alarmIds.isEmpty() && notifOnKillEnabled) {
            disableWarningNotificationOnKill(context)
        }

        // This expects the caller to have removed the alarm from AlarmStorage already. If it is
        // still stored, C3A1 logs FAILED.
        if (alarmStorage.getAlarm(id) == null) {
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C3A1 =2-6 VALIDATION-OK")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C3A1 =4-5 VALIDATION-OK")
            }
        }
        else {
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C3A1 =2-6 VALIDATION-FAILED")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – C3A1 =4-5 VALIDATION-FAILED")
            }
        }

        // Runs after the cancellation above, so it reports NOT EXIST-FAILED only if a matching
        // PendingIntent still exists at this point.
        if (!(isAAMRegistered(context, id, alarmIntent))) {
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – A3 =2-7 NOT EXIST-OK")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – A3 =4-6 NOT EXIST-OK")
            }
        }
        else {
            if ((actionOrigin == "2Disable")) {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – A3 =2-7 NOT EXIST-FAILED")
            }
            else if (actionOrigin == "4Delete") {
                logger.log(context, "AlarmPlugin", "\t \t \t ${id} - ${formattedDateUI} - ${actionOrigin} – A3 =4-6 NOT EXIST-FAILED")
            }
        }
        // Calls from Kotlin can pass no result, and then no reply is sent. A stop with nothing to
        // cancel still succeeds.
        if (result != null) { result.success(true) }
    }

}
