package com.dradalin.api

import android.content.Context

/** The SDK's entry point: the app initializes it once, in Application.onCreate. */
object Clerk {
    lateinit var context: Context
        private set
    var publishableKey: String = ""
        private set

    fun initialize(context: Context, publishableKey: String) {
        this.context = context.applicationContext
        this.publishableKey = publishableKey
    }
}
