// Stand-in for the device's PDF engine, which Robolectric lacks: shadows of PdfRenderer and
// PdfRenderer.Page that open, measure and draw the document with Apache PDFBox.
package io.github.dallevio.openview.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var realRenderer: PdfRenderer

    private var input: ParcelFileDescriptor? = null
    private var document: PDDocument? = null
    internal var pageDrawer: PDFRenderer? = null
        private set

    /** PdfRenderer allows one open page at a time, and openPage enforces it. */
    internal var isPageOpen = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val loaded = try {
            Loader.loadPDF(readFromStart(input))
        } catch (e: InvalidPasswordException) {
            throw SecurityException("Password required to access document")
        } catch (e: IOException) {
            throw IOException("Unable to load the document!", e)
        }
        this.input = input
        document = loaded
        pageDrawer = PDFRenderer(loaded)
    }

    @Implementation
    protected fun getPageCount(): Int = requireDocument().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        val document = requireDocument()
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        check(!isPageOpen) { "Current page not closed" }
        // Page is an inner class with a private constructor; calling it runs
        // ShadowPdfRendererPage.__constructor__ instead of the native page setup.
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
        isPageOpen = true
        return page
    }

    @Implementation
    protected fun close() {
        val document = requireDocument()
        document.close()
        this.document = null
        pageDrawer = null
        // Closing the renderer closes the descriptor it was given, as the real one does.
        input?.close()
        input = null
    }

    internal fun requireDocument(): PDDocument = checkNotNull(document) { "Document already closed" }

    /**
     * Reads the whole file with positional reads, so the descriptor's offset does not matter. The
     * stream is left open because closing it would close the descriptor.
     */
    private fun readFromStart(input: ParcelFileDescriptor): ByteArray {
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, buffer.position().toLong()) <= 0) break
        }
        return buffer.array()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    private lateinit var renderer: ShadowPdfRenderer
    private var index = -1
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.renderer = Shadow.extract(renderer)
        this.index = index
        // Sizes are whole points (1/72 inch) of the crop box, swapped for a page turned a
        // quarter, as the real page reports them.
        val page = this.renderer.requireDocument().getPage(index)
        val cropBox = page.cropBox
        val isQuarterTurn = page.rotation % 180 != 0
        width = (if (isQuarterTurn) cropBox.height else cropBox.width).toInt()
        height = (if (isQuarterTurn) cropBox.width else cropBox.height).toInt()
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        renderer.requireDocument()
        check(index != -1) { "Page already closed" }
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(
            renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY ||
                renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
        ) { "Unsupported render mode" }

        val bitmapWidth = destination.width
        val bitmapHeight = destination.height
        val left = destClip?.left ?: 0
        val top = destClip?.top ?: 0
        val right = destClip?.right ?: bitmapWidth
        val bottom = destClip?.bottom ?: bitmapHeight
        require(left >= 0 && top >= 0 && right <= bitmapWidth && bottom <= bitmapHeight) { "destClip not in bounds" }

        // Without a transform the page is stretched over the clip, as the real renderer does.
        val pageToBitmap = if (transform == null) {
            AffineTransform(
                (right - left).toDouble() / width, 0.0,
                0.0, (bottom - top).toDouble() / height,
                left.toDouble(), top.toDouble()
            )
        } else {
            val values = FloatArray(9)
            transform.getValues(values)
            AffineTransform(
                values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
                values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y],
                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]
            )
        }

        // PDFBox clears the page area before drawing, so the page goes onto a transparent layer
        // first and that layer is then laid over what the bitmap already holds.
        val layer = BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB)
        val layerGraphics = layer.createGraphics()
        try {
            layerGraphics.background = Color(0, 0, 0, 0)
            layerGraphics.clipRect(left, top, right - left, bottom - top)
            layerGraphics.transform(pageToBitmap)
            val destinationKind = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
            checkNotNull(renderer.pageDrawer).renderPageToGraphics(index, layerGraphics, 1f, 1f, destinationKind)
        } finally {
            layerGraphics.dispose()
        }

        // Both Bitmap and TYPE_INT_ARGB hold unpremultiplied ARGB ints, so the pixels are copied
        // as they are.
        val result = BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB)
        val pixels = (result.raster.dataBuffer as DataBufferInt).data
        destination.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight)
        val resultGraphics = result.createGraphics()
        try {
            resultGraphics.drawImage(layer, 0, 0, null)
        } finally {
            resultGraphics.dispose()
        }
        destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight)
    }

    @Implementation
    protected fun close() {
        renderer.requireDocument()
        check(index != -1) { "Page already closed" }
        index = -1
        renderer.isPageOpen = false
    }
}
