package org.fenveto.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** What the screen shows: the activity's window drawn into a bitmap (needs GraphicsMode NATIVE). */
fun snapshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
