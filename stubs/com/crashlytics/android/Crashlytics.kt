// Stand-in for Fabric's Crashlytics SDK, which no registry serves: logException writes the exception to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        // The real SDK records the exception as a non-fatal crash report, and this stub only logs
        // it.
        Log.e("Crashlytics", "logException", throwable)
    }
}
