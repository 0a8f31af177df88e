package org.fenveto.app

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric 4.18.1 has no PdfRenderer: on SDK 35 the real one fails in its constructor
 * (NoSuchMethodError from libcore's FileDescriptor.getOwnerId$), and behind it pdfium is native.
 * These shadows read the document with PDFBox and draw its pages into the app's bitmaps, so the
 * reader's own code (ReaderPages, renderDocumentPage) runs as on a device.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).use { it.readBytes() })
        input.close()
    }

    @Implementation protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation protected fun getIndex(): Int = index
    @Implementation protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()
    @Implementation protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page scaled to the bitmap's width (the callers size the bitmap to the page). */
    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val scale = destination.width / document.getPage(index).mediaBox.width
        val image = PDFRenderer(document).renderImage(index, scale, ImageType.RGB)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation protected fun close() {}
}
