package org.fenveto.app

import android.graphics.Bitmap

/**
 * Base64 text held with a Bitmap; equality compares both fields.
 */
data class SolutionPhoto(val base64: String, val bitmap: Bitmap)
