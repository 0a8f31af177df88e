package com.dradalin.api.log

import android.util.Log

/** The SDK's log, under one tag. */
internal object ClerkLogger {
    private const val TAG = "Clerk"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
