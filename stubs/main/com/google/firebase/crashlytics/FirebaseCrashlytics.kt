// Stand-in for Firebase Crashlytics, which no registry here serves: recorded exceptions are logged.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(e: Throwable) {
        // Real Crashlytics queues the exception as a non-fatal report for upload.
        Log.e("FirebaseCrashlytics", "Recorded exception", e)
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        fun getInstance() = instance
    }
}
