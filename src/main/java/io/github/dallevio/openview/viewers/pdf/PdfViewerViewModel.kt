package io.github.dallevio.openview.viewers.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.dallevio.openview.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * ViewModel for the PDF viewer.
 *
 * Opens the document with [PdfRenderer] on **Dispatchers.IO** and renders pages into bitmaps on
 * request, also on **Dispatchers.IO**. [PdfRenderer] allows only one open page at a time and must
 * not be closed while a page is rendering, so every use of it goes through [rendererMutex].
 *
 * Logs debug information using tag [TAG].
 */
class PdfViewerViewModel : ViewModel() {

    companion object {
        /** Logcat tag used by this class. */
        private const val TAG = "FileOpen"
    }

    private val _uiState = MutableStateFlow<PdfUiState>(PdfUiState.Loading)
    val uiState: StateFlow<PdfUiState> = _uiState.asStateFlow()

    /**
     * Rendered pages by 0-based page index. A page rendered again at another width replaces its
     * earlier bitmap.
     */
    private val _pageBitmaps = MutableStateFlow<Map<Int, Bitmap>>(emptyMap())
    val pageBitmaps: StateFlow<Map<Int, Bitmap>> = _pageBitmaps.asStateFlow()

    private val rendererMutex = Mutex()
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var pdfRenderer: PdfRenderer? = null

    /**
     * Opens the PDF at [uri], replacing any document opened earlier.
     *
     * @param context  Context used to open the file descriptor and to read error strings
     * @param uri      content:// Uri of the PDF to load
     * @param fileName Human-readable file name shown as the title
     */
    fun loadPdf(context: Context, uri: Uri, fileName: String) {
        Log.d(TAG, "PdfViewerViewModel: start load PDF uri=$uri, name=$fileName")
        viewModelScope.launch {
            // Reset to Loading so that a reload never shows the previous document's pages.
            _uiState.value = PdfUiState.Loading

            withContext(Dispatchers.IO) {
                // Waits for a page that is still rendering, so the old renderer is never closed
                // under it.
                rendererMutex.withLock {
                    closeRenderer()
                    _pageBitmaps.value = emptyMap()

                    try {
                        val descriptor = context.contentResolver.openFileDescriptor(uri, "r")
                            ?: throw IOException("Cannot open file descriptor for Uri: $uri")
                        fileDescriptor = descriptor
                        Log.d(TAG, "FileOpen: starting load PDF uri=$uri, name=$fileName, size=${descriptor.statSize} bytes")

                        val renderer = PdfRenderer(descriptor)
                        pdfRenderer = renderer
                        val totalPages = renderer.pageCount
                        Log.d(TAG, "FileOpen: PDF opened with $totalPages pages for uri=$uri")

                        _uiState.value = PdfUiState.Content(fileName = fileName, totalPages = totalPages)
                    } catch (e: SecurityException) {
                        // PdfRenderer throws SecurityException for a password-protected document.
                        Log.e(TAG, "FileOpen: password-protected PDF uri=$uri: ${e.message}", e)
                        closeRenderer()
                        _uiState.value = PdfUiState.Error(
                            context.getString(R.string.viewer_error_pdf_password)
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "FileOpen: error loading PDF uri=$uri: ${e.message}", e)
                        closeRenderer()
                        _uiState.value = PdfUiState.Error(
                            context.getString(R.string.viewer_error_pdf_invalid)
                        )
                    }
                }
            }
        }
    }

    fun updateCurrentPage(page: Int) {
        val current = _uiState.value
        if (current is PdfUiState.Content) {
            _uiState.value = current.copy(currentPage = page)
        }
    }

    fun toggleNightMode() {
        val current = _uiState.value
        if (current is PdfUiState.Content) {
            _uiState.value = current.copy(isNightMode = !current.isNightMode)
        }
    }

    fun toggleFitMode() {
        val current = _uiState.value
        if (current is PdfUiState.Content) {
            val nextMode = if (current.fitMode == PdfFitMode.FIT_WIDTH) PdfFitMode.FIT_PAGE else PdfFitMode.FIT_WIDTH
            _uiState.value = current.copy(fitMode = nextMode)
        }
    }

    /**
     * Renders page [index] (0-based) at [widthPx] wide, with the height following the page's
     * aspect ratio, and publishes it in [pageBitmaps].
     */
    fun requestPageBitmap(index: Int, widthPx: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            rendererMutex.withLock {
                // Checked under the lock, because an earlier request for the same width may have
                // rendered the page while this one was waiting.
                if (_pageBitmaps.value[index]?.width == widthPx) return@withLock
                val renderer = pdfRenderer ?: return@withLock

                try {
                    renderer.openPage(index).use { page ->
                        // Page sizes are in points. For example, a 612x792 page at 1080 px wide
                        // gives 1080 * 792 / 612 = 1397 px high.
                        val heightPx = (widthPx.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                        // PdfRenderer draws only the page content, so the paper is filled in white
                        // first.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        _pageBitmaps.value = _pageBitmaps.value + (index to bitmap)
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "PdfViewerViewModel: OutOfMemoryError rendering page $index at $widthPx px", e)
                } catch (e: Exception) {
                    Log.e(TAG, "PdfViewerViewModel: error rendering page $index at $widthPx px: ${e.message}", e)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled here, so at most a page that is rendering right now
        // holds the lock; closing waits for it instead of pulling the renderer away.
        runBlocking {
            rendererMutex.withLock { closeRenderer() }
        }
    }

    /**
     * Closes the current renderer and its descriptor. Callers hold [rendererMutex].
     */
    private fun closeRenderer() {
        try {
            pdfRenderer?.close()
        } catch (e: Exception) {
            Log.e(TAG, "PdfViewerViewModel: error closing renderer: ${e.message}", e)
        }
        pdfRenderer = null
        // PdfRenderer closes the descriptor it was given, so this close only matters when the
        // renderer could not be created.
        try {
            fileDescriptor?.close()
        } catch (e: Exception) {
            Log.e(TAG, "PdfViewerViewModel: error closing file descriptor: ${e.message}", e)
        }
        fileDescriptor = null
    }
}
