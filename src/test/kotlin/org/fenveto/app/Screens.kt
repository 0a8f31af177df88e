package org.fenveto.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** What the screen shows: the activity's window drawn into a bitmap (needs GraphicsMode NATIVE). */
fun snapshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * createComposeRule() hosts its content in androidx's ComponentActivity, which the app's manifest
 * doesn't declare (ui-test-manifest would): this rule declares it first (give it `order = 0`).
 */
class ComposeHostDeclared : org.junit.rules.ExternalResource() {
    override fun before() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        org.robolectric.Shadows.shadowOf(app.packageManager).addOrUpdateActivity(
            android.content.pm.ActivityInfo().apply { name = androidx.activity.ComponentActivity::class.java.name; packageName = app.packageName },
        )
    }
}
