package com.dradalin.ui.core.log

import android.util.Log

/** The SDK views' log, under one tag. */
internal object ClerkLog {
    private const val TAG = "ClerkUI"

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
