/*
 * Writes timestamped lines to one log file per hour, kept in one directory per day under app
 * storage, and forwards errors and breadcrumbs to Firebase Crashlytics. Each log call finds the
 * day directory, makes sure the directory and the hour's file exist, sends the message as an event
 * map to AlarmPlugin.instance when one is set, and then appends the line. Every path and timestamp
 * is worked out again from the current clock on each call.
 */
package com.zenmerex.alarm.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.zenmerex.alarm.alarm.AlarmPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

public class LoggingUtils() {
    private fun getCurrentDateString(): String {
        // The day key for the directory name uses the default time zone, so it changes at local
        // midnight.
        val formatter = SimpleDateFormat("ddMMyyyy")
        return formatter.format(Calendar.getInstance().getTime())
    }

    /**
     * Gives one directory per day, named ddMMyyyy. Without external storage it uses filesDir. On
     * SecurityException it falls back to the app data dir, then to filesDir if the package lookup
     * fails.
     */
    private fun getLogDirectoryPath(context: Context): String {
        var logDirectoryPath: String
        try {
            // Attempt to get the external files directory
            val externalFilesDir = context.getExternalFilesDir(null) ?: context.filesDir
            logDirectoryPath = externalFilesDir.path + "/UACLogs/Logs/" +getCurrentDateString()

        } catch (e: SecurityException) {

            try {
                val packageName = context.packageName
                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                logDirectoryPath = packageInfo.applicationInfo?.dataDir + "/UACLogs/Logs/" +getCurrentDateString()
            } catch ( e: PackageManager.NameNotFoundException) {
                Log.w("LoggingUtils", "Error: Package name not found", e)
                logDirectoryPath = context.filesDir.path + "/UACLogs/Logs/" +getCurrentDateString()
            }
        }
        return logDirectoryPath
    }

    fun createFileIfNotExists(dirPath: String): File {
        // The hour key for the file name gives each local hour its own file; an entry at 14:xx
        // goes to ddMMyyyy14.log.
        val formatter = SimpleDateFormat("ddMMyyyyHH")
        val fileName = formatter.format(Calendar.getInstance().getTime() ) + ".log"

        val directory = File(dirPath)

        // A failure to create the directory is only printed, and the method still returns a File
        // under that directory.
        if (!directory.exists()) {    if (directory.mkdirs()) {
                println("Directory created successfully at ${directory.absolutePath}")
            } else {
                println("Failed to create directory at ${directory.absolutePath}")
            }
        } else {
            println("Directory already exists at ${directory.absolutePath}")
        }

        val file = File(directory, fileName)

        // An existing file is reused, so every call within the same hour appends to one file.
        if (!file.exists()) {
            try {    if (file.createNewFile()) {
                    println("File created successfully at ${file.absolutePath}")
                } else {
                    println("Failed to create file at ${file.absolutePath}")
                }
            } catch (e: IOException) {
                e.printStackTrace()
                println("An error occurred while creating the file: ${e.message}")
            }
        } else {
            println("File already exists at ${file.absolutePath}")
        }

        return file
    }

    fun log(context : Context, tag: String, message: String) {
        val dirPath = getLogDirectoryPath(context)
        val file = createFileIfNotExists(dirPath)

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date =    formatter.format(Calendar.getInstance().getTime())
        // Each line reads "yyyy-MM-dd HH:mm:ss, tag, message" and ends with a newline; commas
        // inside the tag or message are not escaped.
        val logMessage = "$date, $tag, $message\n"

        try {
            // The event is sent before the file write, so a listener still sees the message if the
            // append fails; when the plugin is null, only a note is printed.
            val eventDetails = mapOf(
                "id" to 0,
                "method" to  "log",
                "message" to message,
                "tag" to  tag
            )

            // Directly invoke the triggerEvent method from the instance
            AlarmPlugin.instance?.triggerEvent(eventDetails)
                ?: println("AlarmPlugin instance is null. Cannot send event.")
            file.appendText(logMessage)  // Appending text to file
        } catch (e: IOException) {
            // Handle the exception (log it, show a message, etc.)
            Log.e("LoggingUtils", "Error writing to log file: ${e.message}", e)
        }
    }

    /**
     * Sends the exception to Crashlytics only; nothing is written to the local log file.
     */
    fun recordError(e: Exception){
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    /**
     * Adds a breadcrumb to Crashlytics, apart from the file written by log.
     */
    fun recordLog(message: String){
        FirebaseCrashlytics.getInstance().log(message)
    }
}
