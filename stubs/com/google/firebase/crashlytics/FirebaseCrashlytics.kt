// Stand-in for Firebase Crashlytics, a crash-reporting service that no reachable registry serves:
// each report and breadcrumb is written to android.util.Log instead of being sent.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Non-fatal exception recorded", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
