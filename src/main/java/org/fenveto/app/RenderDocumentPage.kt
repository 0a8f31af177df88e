/*
 * Produces a bitmap for one page of a material, paired with the material's page count. Images are
 * decoded with subsampling and always count as one page. Anything else is opened as a PDF: the
 * requested page index is clamped into range, and that page is rendered on white at about 1600
 * pixels along its longer side.
 */
package org.fenveto.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableIntState
import java.io.File

internal suspend fun renderDocumentPage(document: Material, file: File, page: MutableIntState): Pair<Int, Bitmap> {
    val isImage = document.mime.startsWith("image/")
    if (isImage) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply {
            // A 4000×3000 image gives 4000/1800 = 2 and decodes at half size; an image whose
            // longer side is under 3600 pixels stays at 1.
            inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1800)
        }
        val bitmap = BitmapFactory.decodeFile(file.path, options)
            ?: error("Image unavailable")
        return 1 to bitmap
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { renderer ->
        val index = page.intValue.coerceIn(0, renderer.pageCount - 1)
        renderer.openPage(index).use { rendered ->
            val scale = 1600f / maxOf(rendered.width, rendered.height)
            val target = Bitmap.createBitmap(
                (rendered.width * scale).toInt().coerceAtLeast(1),
                (rendered.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            target.eraseColor(android.graphics.Color.WHITE)
            rendered.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            renderer.pageCount to target
        }
    } }
}
