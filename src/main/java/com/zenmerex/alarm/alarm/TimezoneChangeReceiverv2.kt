/*
 * Rebuilds every scheduled alarm when the device time zone changes, using the JSON alarm list that
 * the Flutter side keeps in its shared preferences. onReceive creates an AlarmPluginService and
 * calls rescheduleAlarms. That method raises a running flag, cancels each alarm whose id is stored
 * under the alarm id key prefix, and recomputes fire dates for each enabled entry. Each date is
 * registered as a sub-alarm through the service and AlarmStorage, and the sub-id mappings and an
 * updated list copy are written back. Dates are rebuilt by putting the stored hour and minute onto
 * today in the current default zone, then moving forward to future matching days. The
 * alarmPluginService field must be set by onReceive first, because the cancel and register helpers
 * skip their service calls while it is null.
 */
package com.zenmerex.alarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.zenmerex.alarm.models.AlarmSettings
import com.zenmerex.alarm.models.NotificationSettings
import com.zenmerex.alarm.services.AlarmStorage
import com.zenmerex.alarm.utils.LoggingUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class TimezoneChangeReceiverv2 : BroadcastReceiver() {
    /**
     * Replaced by a new instance on every broadcast; cancelAlarmManager and registerNewAlarm reach
     * it through safe calls, so they do nothing with it while it is null.
     */
    private var alarmPluginService: AlarmPluginService? = null
    private var logger = LoggingUtils()
    /**
     * Day codes in Calendar order, so getIndex("Su") is 0 and, after the +1 in
     * createNewAlarmSchedules, becomes Calendar.SUNDAY (1). A code not in the list gives -1, which
     * becomes 0 and matches no DAY_OF_WEEK.
     */
    val days = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    override fun onReceive(context: Context, intent: Intent) {
        alarmPluginService = AlarmPluginService(context)
        // Other actions are ignored, although the service has already been created for them.
        if (intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
            Log.d("TimeZoneChangeReceiver", "Device timezone change detected, rescheduling alarms")
            rescheduleAlarms(context)
        }
    }

    /**
     * Any exception in the sequence is logged and swallowed here, so a failure after the flag is
     * raised leaves "flutter.isTrrRunning" true. The keys carry the "flutter." prefix that
     * Flutter's shared_preferences plugin puts on the keys it stores.
     */
    private fun rescheduleAlarms(context: Context) {
        try {
            // The flag is committed synchronously before any alarm is touched. It is cleared after
            // the new alarms and the list copy are written, or at once when there is no list copy.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean("flutter.isTrrRunning", true)
                commit()
            }
            // A JSON array string; each element is later turned into a string and parsed again as
            // an object, so it can hold either nested objects or JSON-encoded strings.
            val alarmListStringUI = prefs.getString("flutter.alarm-list-copy", null)
            // An empty code falls through getTranslation to the English phrase.
            val languageCode = prefs.getString("flutter.language_code", "")

            if (alarmListStringUI == null) {
                prefs.edit().apply {
                    putBoolean("flutter.isTrrRunning", false)
                    commit()
                }
                return
            }

            Log.d("TimeZoneChangeReceiver", "Cancelling existing alarms...")
            // Old alarms are removed before the list copy is parsed, so malformed JSON throws only
            // after every stored alarm id is gone, and the flag stays set.
            cancelExistingAlarms(prefs, context)
            Log.d("TimeZoneChangeReceiver", "Existing alarms cancelled.")

            val alarmListUI = JSONArray(alarmListStringUI)

            Log.d("TimeZoneChangeReceiver", "Rescheduling alarms...")
            // The returned list of new sub-alarm ids is not used here.
            scheduleNewAlarms(alarmListUI, prefs, languageCode, context)
            Log.d("TimeZoneChangeReceiver", "New alarms scheduled.")

            prefs.edit().apply {
                putBoolean("flutter.isTrrRunning", false)
                commit()
            }

            Log.d("TimeZoneChangeReceiver", "Done Rescheduling alarms.")
        } catch (e: Exception) {
            Log.e("TimeZoneChangeReceiver", "Error rescheduling alarms", e)
        }
    }

    private fun cancelExistingAlarms(prefs: SharedPreferences, context: Context) {
        // Any key containing the prefix is selected. The rest of the key must parse as an Int, for
        // example "flutter.__alarm_id__73070001" gives 73070001; otherwise the key is left in
        // place and nothing is cancelled for it.
        val keyAlarmId = prefs.all.keys.filter { it.contains("flutter.__alarm_id__") }
        for (key in keyAlarmId) {
            val alarmId = key.replace("flutter.__alarm_id__", "").toIntOrNull()
            if (alarmId != null) {
                cancelAlarmManager(context, alarmId)
                // Each removal is committed synchronously on its own, so keys handled before a
                // crash stay removed.
                prefs.edit().apply {
                    remove(key)
                    commit()
                }
            }
        }
    }

    /**
     * The stored settings are deleted before the service is asked to stop the alarm, with empty
     * strings for the two text arguments. The callback only logs, and an exception is logged so
     * the loop in cancelExistingAlarms continues with the other ids.
     */
    private fun cancelAlarmManager(context: Context, alarmId: Int) {
        try {
            AlarmStorage(context).unsaveAlarm(alarmId)
            alarmPluginService?.stopAlarm(alarmId, "", "", context, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d("TimeZoneChangeReceiver", "Alarm cancelled successfully for ID: $alarmId")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e("TimeZoneChangeReceiver", "Failed to cancelled alarm for ID: $alarmId, Error: $errorMessage")
                }

                override fun notImplemented() {
                    Log.e("TimeZoneChangeReceiver", "Method not implemented")
                }
            })
        } catch (e: Exception) {
            Log.e("TimeZoneChangeReceiver", "Exception while rescheduling alarm: ${e.message}", e)
        }
    }

    /**
     * Walks the list copy in order. Entries with a non-zero "isDisable" are copied unchanged.
     * Enabled entries get new dates, one registered and stored sub-alarm per date, and mappings in
     * both directions between sub ids and the UI id. An entry that throws is logged and left out
     * of the rewritten list. Returns every new sub-alarm id.
     */
    private fun scheduleNewAlarms(alarmListUI: JSONArray, prefs: SharedPreferences, languageCode: String?, context: Context): List<Int> {
        Log.d("TimeZoneChangeReceiver", "Scheduling new alarms...")
        val scheduledAlarmIds = mutableListOf<Int>()
        // The pattern carries no zone, so parsing and formatting use the device default time zone
        // at the moment this runs, which is by now the new zone.
        val formatDB = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // Gives four-digit text such as "0730". It is passed to AlarmStorage as the Int 730 and
        // kept as text when ids are assembled.
        val format = SimpleDateFormat("HHmm", Locale.getDefault())
        // Passed in the sound slot of both AlarmStorage id calls, and placed between the time and
        // the counter when ids are rebuilt as text.
        val sound = 70
        val alarmStorage = AlarmStorage(context)

        Log.d("TimeZoneChangeReceiver", "AlarmListString: $alarmListUI")
        Log.d("TimeZoneChangeReceiver", "Array length: ${alarmListUI.length()}")
        val now = Date()

        var alarmListUIUpdated = JSONArray()
        // Starts at -1 because the loop increments before it compares, so indices 0 through
        // length-1 are each visited once.
        var i = -1

        while (alarmListUI.length() > (++i)) {

            val alarmInfo = JSONObject(alarmListUI.getString(i))
            // A missing key reads as 0, so entries without it are treated as enabled.
            var isDisabled = alarmInfo.optInt("isDisable")

            var listOfSubAlarmsIds = mutableListOf<Int>()
            var rescheduledDates = mutableListOf<Date>()
            val id = alarmInfo.optInt("id")
            // Sub-id records for this UI id are cleared before the disabled check, so disabled
            // entries lose them as well.
            alarmStorage.deleteSubId(id)
            if (isDisabled == 0) {
                val dateTime = alarmInfo.optString("alarmDateTime")
                Log.d("TimeZoneChangeReceiver", "ARRTRRDEBUG: Rescheduling alarm with ID: $id, DateTime: $dateTime")

                try {
                    val previousDate = formatDB.parse(dateTime)
                    // Nulls are dropped, and the list is empty when no future date was produced.
                    rescheduledDates = createNewAlarmSchedules(alarmInfo, previousDate, context).filterNotNull().toMutableList()
                    Log.d("TimeZoneChangeReceiver", "Dates found: $rescheduledDates")
                    alarmInfo.put("dateUpdated",formatDB.format(now))
                    // A one-shot alarm stores "" for days, which splits into [""] and takes this
                    // branch; repeating alarms keep their stored alarmDateTime.
                    val days = alarmInfo.getString("days").split(",")

                    if (days.any { it.isEmpty() }) {
                        if (rescheduledDates.isNotEmpty()) {
                            // On the one-shot path createNewAlarmSchedules returns at most one
                            // date, so this is that date.
                            alarmInfo.put("alarmDateTime",formatDB.format(rescheduledDates.last()))
                        } else {
                            alarmInfo.put("isDisabled",0)
                        }
                    }

                    Log.d("TimeZoneChangeReceiver", "ARRTRRDEBUG: Updated alarm info: $alarmInfo")
                    logger.log(context, "ARRTRRDEBUG", "Updated alarm info: $alarmInfo")
                    // One editor gathers every mapping for this entry and is committed once, after
                    // the date loop.
                    val editorUI = prefs.edit()
                    for (date in rescheduledDates) {

                        println("")
                        println("Registering alarm with date $date")
                        val alarmTime = format.format(date)
                        // The counter is padded to three digits, so counter 2 with time "0730" and
                        // sound 70 gives the expected id text "073070002".
                        val counter = alarmStorage.getCurrentAlarmIncrementalID(
                            alarmTime.toInt(),
                            sound
                        ).toString().padStart(3, '0')

                        val newID = alarmStorage.generateAlarmId(alarmTime.toInt(), sound)

                        // When the generated id is not the expected one, look for earlier sub-alarms at the same time
                        if (!("${alarmTime}${sound}${counter}" == newID.toString()) && (counter.toInt() > 1)) {
                            for (i in counter.toInt() downTo 1) {
                                try {
                                    println("Current iterator value: $i")
                                    logger.log(context, "TimeZoneChangeReceiver", "Canceling previous alarm with id ${i.toString().padStart(3, '0')}")
                                    // The candidate id is rebuilt from the time text, the sound
                                    // value and the padded counter, then parsed as an Int.
                                    val conflictAlarmFound = alarmStorage.getAlarm(("${alarmTime}${sound}${i.toString().padStart(3, '0')}").toInt())
                                    logger.log(context, "TimeZoneChangeReceiver", "Conflict alarm found: $conflictAlarmFound")
                                    if (conflictAlarmFound != null) {
                                        // The stored JSON's "dateTime" is read as text and
                                        // converted. A non-numeric value throws, is caught below
                                        // and logged, and the walk goes on to the next counter.
                                        val dateTime = JSONObject(conflictAlarmFound).optString("dateTime").toLong()/1000
                                        if (dateTime == date.time) {
                                            logger.log(context, "TimeZoneChangeReceiver", "Conflict alarm date matches, canceling alarm")
                                            alarmPluginService?.cancelAAMSchedule(context, ("${alarmTime}${sound}${i.toString().padStart(3, '0')}").toInt())
                                            continue
                                        } else {
                                            logger.log(context, "TimeZoneChangeReceiver", "Conflict alarm date does not match, skipping")
                                            continue
                                        }
                                    } else {
                                        logger.log(context, "TimeZoneChangeReceiver", "No more conflict alarm found")
                                    }
                                    break
                                } catch (e: Exception) {
                                    logger.log(context, "TimeZoneChangeReceiver", "Failed previous alarm cancellation with id ${i.toString().padStart(3, '0')}")
                                    Log.e("TimeZoneChangeReceiver", "Previous Alarm Cancellation schedule ${e.message}", e)
                                }
                            }
                        }
                        // The service gets the JSON from buildAlarmSetting, while AlarmStorage
                        // below gets the typed object from createAlarmSettings; both use newID and
                        // the same date.
                        registerNewAlarm(context, buildAlarmSetting(alarmInfo, date, newID, languageCode))
                        listOfSubAlarmsIds.add(newID)
                        scheduledAlarmIds.add(newID)
                        logger.log(context, "TimeZoneChangeReceiver", "Alarm registered with id $id = list of sub ids $listOfSubAlarmsIds")
                        editorUI.putInt("flutter.alarm-main-$newID", id) // map this sub-alarm id back to its UI alarm id
                        val alarmSettings = createAlarmSettings(alarmInfo, date, newID, languageCode)
                        logger.log(context, "TimeZoneChangeReceiver", "Saving alarm with id $newID with settings: $alarmSettings")

                        alarmStorage.saveAlarm(alarmSettings)
                    }
                    // For example, ids 73070001 and 73070002 are stored as "73070001,73070002";
                    // when no dates were produced, "" is stored.
                    val subAlarmstring = listOfSubAlarmsIds.joinToString(separator = ",")
                    editorUI.putString("flutter.alarm-sub-$id", subAlarmstring) // store the mapping of alarm UI and alarm settings
                    editorUI.commit()
                    logger.log(context, "TimeZoneChangeReceiver", "Apply the id mapping of alarm UI and alarm settings on shared prefs Alarm UI id : $id = $subAlarmstring")
                    println("Get the data saved from the shared prefs = ${prefs.getString("flutter.alarm-sub-$id", null)}")

                    // Entries that threw above never reach this line, so they are missing from the
                    // list copy written below.
                    alarmListUIUpdated.put(alarmInfo)

                } catch (e: Exception) {
                    logger.log(context, "TimeZoneChangeReceiver", "Failed: Error scheduling alarm with id $id, $e")
                    Log.e("ScheduleNewAlarms", "Failed: Error scheduling alarm with id $id", e)
                }
            } else {
                // If alarm was disabled we just add to UI
                alarmListUIUpdated.put(alarmInfo)
            }
        }


        // When the input array is empty, the stored list copy is not rewritten.
        if (alarmListUI.length() > 0) {
            Log.d("TimeZoneChangeReceiver", "AlarmListUI: $alarmListUIUpdated")
            logger.log(context, "TimeZoneChangeReceiver", "AlarmListUI: $alarmListUIUpdated")
            val editorUI = prefs.edit()
            editorUI.putString("flutter.alarm-list-copy", alarmListUIUpdated.toString())
            Log.d("TimeZoneChangeReceiver", "AlarmListUI: $alarmListUIUpdated")
            editorUI.commit()

        }

        try {
            // Sent even when nothing was scheduled. If no listener is attached, eventSink is null
            // and nothing is sent.
            AlarmPlugin.eventSink?.success(mapOf("id" to 0, "method" to "stop"))
        } catch (e: Exception) {
            Log.e("TimeZoneChangeReceiver", "Failed: Error notifying plugin about alarm UI data update", e)
        }
        return scheduledAlarmIds
    }

    private fun getIndex(day: String): Int {
        return days.indexOf(day)
    }

    /**
     * Returns each day from today at the alarm's hour and minute up to three weeks from now whose
     * DAY_OF_WEEK equals targetDayIndex, which takes Calendar values 1 (Sunday) to 7 (Saturday).
     * If today is the target day and the alarm time is still ahead, this gives today, +7 and +14.
     * If that time has already passed, +21 also falls before the end, giving four dates.
     */
    fun getDatesForSpecificDay(targetDayIndex: Int, alarmTime: Date) : List<Date> {
        val now = Calendar.getInstance()
        // The date fields are set after time, so the alarm keeps its hour and minute but moves to
        // today's date in the current default zone.
        val alarmDateTimeTest = Calendar.getInstance().apply {
            time = alarmTime
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
        }.time
        // Collect dates up to three weeks from now
        now.add(Calendar.WEEK_OF_YEAR, 3)
        val endDate = now.time

        val dates = mutableListOf<Date>()
        
        // Start from the alarm time on the current day
        now.time = alarmDateTimeTest
        
        while (now.time.before(endDate)) {
            // If the current day matches the target day, add it to the list
            if (now.get(Calendar.DAY_OF_WEEK) == targetDayIndex) {
                dates.add(now.time)
            }
            
            // Move to the next day
            now.add(Calendar.DAY_OF_YEAR, 1)
        }

        return dates
    }

    /**
     * Codes that are not in the map, including "", give the English phrase.
     */
    private fun getTranslation(languageCode: String): String {
        val translations = mapOf(
            "ko" to "울리는 중",
            "ja" to "鳴っています",
            "id" to "sedang berbunyi",
            "es" to "está sonando",
            "pt" to "está tocando",
            "de" to "klingelt",
            "fr" to "sonne"
        )
        return translations[languageCode] ?: "is ringing"
    }

    /**
     * "dateTime" is read as a Long, which buildAlarmSetting fills with epoch milliseconds, and the
     * map carries that value multiplied by 1000. Title and body come from the nested
     * "notificationSettings"; other missing keys fall back to the defaults shown, and "id" is the
     * sub-alarm id.
     */
    private fun createAlarmArgs(alarmInfo: JSONObject): MutableMap<String, Any> {
        val notificationSettings = alarmInfo.optJSONObject("notificationSettings") ?: JSONObject()

        print(">>>>>>>>>>>>>>>>>>>>>   "+alarmInfo.optLong("dateTime"));

        val date = Date(alarmInfo.optLong("dateTime"))
        print("Date date " + date + " :::: " +date.time);
        val args: MutableMap<String, Any> = mutableMapOf(
            "id" to alarmInfo.optInt("id"),
            "dateTime" to  date.time * 1000,
            "assetAudioPath" to alarmInfo.optString("assetAudioPath", ""),
            "loopAudio" to alarmInfo.optBoolean("loopAudio", false),
            "vibrate" to alarmInfo.optBoolean("vibrate", false),
            "fadeDuration" to alarmInfo.optDouble("fadeDuration", 0.0),
            "fullScreenIntent" to alarmInfo.optBoolean("androidFullScreenIntent", false),
            "notificationSettings" to mapOf(
                "title" to notificationSettings.optString("title", ""),
                "body" to notificationSettings.optString("body", "")
            )
        )

        alarmInfo.optDouble("volume").takeUnless { it == JSONObject.NULL }.let {
            if (it != null) {
                args["volume"] = it
            }
        }

        return args
    }

    /**
     * Hands a "setAlarm" MethodCall directly to the service instead of sending it over a channel.
     * The callback only logs, and exceptions are logged, so the caller goes on registering the
     * remaining dates.
     */
    private fun registerNewAlarm(context: Context, alarmInfo: JSONObject) {
        val args = createAlarmArgs(alarmInfo)

        try {

            val methodCall = MethodCall("setAlarm", args)
            alarmPluginService?.setAlarm(methodCall, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d("TimeZoneChangeReceiver", "Alarm rescheduled successfully for ID: ${alarmInfo.optInt("id")}")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e("TimeZoneChangeReceiver", "Failed to reschedule alarm for ID: ${alarmInfo.optInt("id")}, Error: $errorMessage")
                }

                override fun notImplemented() {
                    Log.e("TimeZoneChangeReceiver", "Method not implemented")
                }
            }, context)
        } catch (e: Exception) {
            Log.e("TimeZoneChangeReceiver", "Failed: Error while rescheduling alarm: ${e.message}", e)
        }
    }
    /**
     * The title gets a trailing space. The body is the title, a space and the localized ringing
     * phrase, or the text "null" when languageCode is null, because Kotlin string concatenation
     * renders null that way. The whole source entry is nested under "alarmInfo".
     */
    private fun buildAlarmSetting(alarmInfo: JSONObject, date: Date, id: Int, languageCode: String?): JSONObject {
        val notificationSettings = JSONObject().apply {
            put("title", alarmInfo.optString("title") + " ")
            put("body", alarmInfo.optString("title") + " " + if (languageCode != null) getTranslation(languageCode) else null)
        }

        // Construct the entire "AlarmSettings" object
        val alarmSettings = JSONObject().apply {
            put("id", id)
            put("dateTime", date.time)
            put("assetAudioPath", alarmInfo.optString("soundPath"))
            put("loopAudio", true)
            put("vibrate", alarmInfo.optBoolean("vibrate"))
            put("volume", alarmInfo.optDouble("volume"))
            put("notificationTitle", alarmInfo.optString("title"))
            put("notificationBody", alarmInfo.optString("title") + " " + if (languageCode != null) getTranslation(languageCode) else null)
            put("enableNotificationOnKill", false)
            put("androidFullScreenIntent", true)
            put("preview", false)
            put("mathDifficulty", alarmInfo.opt("mathDifficulty"))
            put("alarmInfo", alarmInfo)
            put("notificationSettings", notificationSettings)
        }

        return alarmSettings
    }

    /**
     * Typed settings that scheduleNewAlarms saves to AlarmStorage. Absent keys take the defaults
     * shown, for example no "soundPath" gives "assets/audio/alarm_sound.mp3" and no "volume" gives
     * 0.8. The body comes from "body", where buildAlarmSetting uses "title", and the entry is
     * carried as nested maps through jsonObjectToMap.
     */
    fun createAlarmSettings(alarmInfo: JSONObject, date: Date, id: Int, languageCode: String?): AlarmSettings {
        val notificationSettings = NotificationSettings(
            alarmInfo.optString("title", "Alarm"),
            alarmInfo.optString("body", "Alarm") + " " + if (languageCode != null) getTranslation(languageCode) else null,
            null
        )
        print("Line 293 : alarmInfoalarmInfoalarmInfo $alarmInfo")
        val assetAudioPath = alarmInfo.optString("soundPath", "assets/audio/alarm_sound.mp3")
        val loopAudio = alarmInfo.optBoolean("loopAudio", true)
        val vibrate = alarmInfo.optBoolean("vibrate", true)
        val volume: Double? = alarmInfo.optDouble("volume", 0.8)
        val fadeDuration = alarmInfo.optDouble("fadeDuration", 2.5)
        val enableNotificationOnKill = alarmInfo.optBoolean("enableNotificationOnKill", false)
        val androidFullScreenIntent = alarmInfo.optBoolean("androidFullScreenIntent", true)
        return AlarmSettings(
            id,
            date,
            assetAudioPath,
            notificationSettings,
            loopAudio,
            vibrate,
            volume,
            fadeDuration,
            enableNotificationOnKill,
            androidFullScreenIntent,
            jsonObjectToMap(alarmInfo),
            false
        )
    }

    /**
     * Moves dateTime ahead one day if it is already past, then forward to dayOfWeek (a Calendar
     * value), adding another week when repeatFlag is 1 and weeksAhead > 0. From a Wednesday (4) to
     * Monday (2), (2-4)%7 is -2, because Kotlin's % keeps the dividend's sign, and -2 becomes 5
     * days.
     */
    fun getNextTargetDay(dateTime: Date, dayOfWeek: Int, repeatFlag: Int, weeksAhead: Int): Date {
        // Initialize Calendar with the given dateTime
        var calendar = Calendar.getInstance()
        calendar.time = dateTime
        val currentDate =  Date()
        println("calendarcalendar " + currentDate + "    ====     " + calendar.time)
        // If dateTime is before now, add 1 day for recalculation
        if (currentDate.after(calendar.time)) {
            calendar = Calendar.getInstance().apply {
                time = calendar.time
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        println("calendar.get(Calendar.DAY_OF_WEEK) " + dayOfWeek + "   ===== "  +  calendar.get(Calendar.DAY_OF_WEEK))

        // Calculate days to add to reach the target day of the week
        var daysToAdd =  (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK)) % 7
        println("daysToAdd " + daysToAdd + " " + dayOfWeek)
        // If daysToAdd is negative, a day was passed this week, move to the next week
        if (daysToAdd < 0) {
            daysToAdd += 7
        }

        // If repeatFlag is set to 1 and weeksAhead is more than 0, add an extra week
        if (repeatFlag == 1 && weeksAhead > 0) {
            daysToAdd += 7
        }

        // Add calculated days to the calendar
        calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)

        println("daysToAdd " + daysToAdd)
        return calendar.time
    }

    /**
     * Case-insensitive lookup of full English day names; anything else, including the two-letter
     * codes, returns null.
     */
    fun getDayOfWeekByText(dayText: String): Int? {
        val map = mapOf(
            "sunday" to Calendar.SUNDAY,
            "monday" to Calendar.MONDAY,
            "tuesday" to Calendar.TUESDAY,
            "wednesday" to Calendar.WEDNESDAY,
            "thursday" to Calendar.THURSDAY,
            "friday" to Calendar.FRIDAY,
            "saturday" to Calendar.SATURDAY
        )

        return map[dayText.lowercase()]
    }

    /**
     * Drops the last five characters and splits the rest into hour and minute. For "73070001",
     * what remains is "730", the hour is "7" padded to "07", the minute is "30", and the result is
     * "07:30". When exactly two digits remain, such as "30", the result is "00:30".
     */
    private fun extractTimeFromId(id: String): String {
        if (id.length < 5) {
            return "00:00" // Default fallback if the string is too short
        }

        // Remove the last 5 characters
        val remaining = id.substring(0, id.length - 5)

        // Extract hour: Takes everything before the last 2 characters, then pads with zeros if necessary
        val hour = if (remaining.length > 2) {
            remaining.substring(0, remaining.length - 2).padStart(2, '0')
        } else {
            "00" // Default fallback when no hour digits remain
        }

        // Extract minute: Takes the last 2 characters of the remaining, padding with zeros if necessary
        val minute = remaining.takeLast(2).padStart(2, '0')

        Log.d("TimeZoneChangeReceiver", "Extracted time from ID: $hour:$minute")
        // Concatenate hour and minute for display
        return "$hour:$minute"
    }

    /**
     * Converts nested JSONObject and JSONArray values recursively into Maps and Lists. Every other
     * value, including JSONObject.NULL, is kept as it is.
     */
    fun jsonArrayToList(jsonArray: JSONArray): List<Any> {
        val list = mutableListOf<Any>()
        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.get(i)
            list.add(
                when (value) {
                    is JSONObject -> jsonObjectToMap(value)
                    is JSONArray -> jsonArrayToList(value)
                    else -> value
                }
            )
        }
        return list
    }

    fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any> {
        // LinkedHashMap keeps the order in which keys() yields the keys.
        val map = LinkedHashMap<String, Any>()
        for (key in jsonObject.keys()) {
            val value = jsonObject.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                else -> value
            }
        }
        return map
    }

    /**
     * For repeating entries, meaning any non-empty day code, returns every future date within
     * three weeks that falls on a listed day at the stored hour and minute. Otherwise returns a
     * single date: today at that time if it is later than the adjusted reference time, or else
     * tomorrow. On exact equality it returns nothing.
     */
    fun createNewAlarmSchedules(alarmInfo: JSONObject, previousDate: Date, context: Context): List<Date> {
        val dates = mutableListOf<Date>()
        val dateFormatUI = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // The parsed value is discarded. An empty or unparsable "dateUpdated" throws a
        // ParseException here, and the entry is then skipped by scheduleNewAlarms.
        dateFormatUI.parse(alarmInfo.optString("dateUpdated"))

        val now = Date()
        logger.log(context, "TimezoneChangeCreateNew", "TMP: $previousDate, NOW: $now")
        Log.d("TimeZoneChangeReceiverv2", "TMP: $previousDate, NOW: $now")
        val calendarNow = Calendar.getInstance()
        calendarNow.time = now
        // Calendar is lenient by default, so a seconds value above 59 carries into the minute
        // field when the time is next computed; the one-shot branch compares against this shifted
        // time.
        calendarNow.set(Calendar.SECOND, 70)
        calendarNow.set(Calendar.MILLISECOND, 0)

        // Days set
        val days = alarmInfo.getString("days").split(",")

        // "Mo,We" splits into two codes and takes this branch; "" splits into [""] and goes to the
        // else branch.
        if (days.any { it.isNotEmpty() }) {
            // Create a Calendar instance and set it with the previous date
            val alarmDateTimeTest = Calendar.getInstance().apply {
                time = previousDate // Use the previous date
                set(Calendar.SECOND, 0) // Set seconds to 0
                set(Calendar.MILLISECOND, 0) // Set milliseconds to 0
                set(Calendar.DAY_OF_MONTH, calendarNow.get(Calendar.DAY_OF_MONTH)) // Set day to today's day
                set(Calendar.YEAR, calendarNow.get(Calendar.YEAR))
                set(Calendar.MONTH, calendarNow.get(Calendar.MONTH))
            }.time
            println(">>>>>> 287 " + alarmInfo.getString("days").split(",").size);
            println("======== Now date " + alarmDateTimeTest + " " + alarmInfo.getString("days"));
            val filteredDays = alarmInfo.getString("days").split(",")
                .filter { it.isNotEmpty() } // Filter out empty strings

            for (day in filteredDays) {
                var indexDay = getIndex(day)
                indexDay = indexDay + 1 // Add 1 to match the expected cal values

                getDatesForSpecificDay(indexDay, alarmDateTimeTest).forEach { date ->
                    println("index day " + day + " " + indexDay + ", " +date)
                    // Past occurrences, including today's once its time has passed, are dropped;
                    // this check uses the unadjusted now.
                    if (date.after(now)) {
                        dates.add(date)
                    }
                }
            }

        } else {

            val alarmDateTimeTest = Calendar.getInstance().apply {
                time = previousDate // Use the previous date
                set(Calendar.DAY_OF_MONTH, calendarNow.get(Calendar.DAY_OF_MONTH)) // Set day to today's day
                set(Calendar.YEAR, calendarNow.get(Calendar.YEAR))
                set(Calendar.MONTH, calendarNow.get(Calendar.MONTH))
            
                set(Calendar.SECOND, 0) // Set seconds to 0
                set(Calendar.MILLISECOND, 0) // Set milliseconds to 0
            }.time

            // This compares against the adjusted calendarNow, not against now.
            if (alarmDateTimeTest.after(calendarNow.time)) {
                dates.add(alarmDateTimeTest)
                println("Generated alarm date: $alarmDateTimeTest")
            } else if (alarmDateTimeTest.before(calendarNow.time)) { // Move it to the next day
                val newCal = Calendar.getInstance().apply {
                    time = alarmDateTimeTest
                    add(Calendar.DAY_OF_YEAR, 1)
                }
                // Tomorrow, at the same hour and minute.
                dates.add(newCal.time)
            } else {
                // Reached only when the alarm time exactly equals calendarNow, so no date is
                // returned.
                print("Alarm: Alarm registration failed for $alarmDateTimeTest")
            }
            
        }

        return dates
    }

}
