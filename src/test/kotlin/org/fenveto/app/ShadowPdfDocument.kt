package org.fenveto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only stand-in for Android's PdfDocument, whose native writer Robolectric doesn't have: pages
 * are drawn on bitmaps and written (as blank pages of the same sizes) with PDFBox.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val sizes = mutableListOf<PDRectangle>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        sizes += PDRectangle(page.info.pageWidth.toFloat(), page.info.pageHeight.toFloat())
    }

    @Implementation
    protected fun writeTo(out: OutputStream) = PDDocument().use { document ->
        sizes.forEach { document.addPage(PDPage(it)) }
        document.save(out)
    }

    @Implementation
    protected fun close() = Unit
}
