/*
 * Application subclass that stores itself statically on creation so get() can return it anywhere,
 * and opens a private preferences store lazily.
 */
package org.fenveto.app

import android.app.Application
import android.content.SharedPreferences
import com.dradalin.api.Clerk

class FenvetoApp : Application() {
    /** The app's own settings, the store MainActivity reads the appearance from. */
    val prefs: SharedPreferences by lazy { getSharedPreferences("fenveto-native", MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Clerk.initialize(this, publishableKey = "YOUR_CLERK_PUBLISHABLE_KEY")
    }

    companion object {
        private lateinit var instance: FenvetoApp

        /**
         * Throws if called before onCreate has run, since instance is lateinit.
         */
        fun get(): FenvetoApp = instance
    }
}
