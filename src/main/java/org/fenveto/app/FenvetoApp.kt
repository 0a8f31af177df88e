package org.fenveto.app

import android.app.Application
import com.dradalin.api.Clerk

class FenvetoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs in Application.onCreate, so Clerk is ready before any activity starts.
        Clerk.initialize(this, publishableKey = "YOUR_CLERK_PUBLISHABLE_KEY")
    }
}
