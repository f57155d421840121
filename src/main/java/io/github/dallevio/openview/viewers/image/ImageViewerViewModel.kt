package io.github.dallevio.openview.viewers.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.dallevio.openview.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the image viewer.
 *
 * Loads the image from [Uri] on **Dispatchers.IO** using [BitmapFactory], so the main thread
 * stays responsive. Large images are downsampled with [BitmapFactory.Options.inSampleSize] to
 * avoid `OutOfMemoryError`.
 *
 * Logs debug information using tag [TAG].
 */
class ImageViewerViewModel : ViewModel() {

    companion object {
        /** Logcat tag used by this class. */
        private const val TAG = "FileOpen"

        /**
         * Maximum target dimension for the decoded bitmap (in pixels).
         * Images larger than this will be downsampled before being held in memory.
         */
        private const val MAX_DIMENSION = 4096
    }

    private val _uiState = MutableStateFlow<ImageUiState>(ImageUiState.Loading)
    val uiState: StateFlow<ImageUiState> = _uiState.asStateFlow()

    /**
     * Loads the image at [uri] into an ARGB_8888 bitmap with optional downsampling.
     *
     * Two passes are performed on a background thread:
     * 1. **Bounds pass** – decode only metadata to get dimensions
     * 2. **Full decode pass** – decode actual pixels with a computed [BitmapFactory.Options.inSampleSize]
     *
     * @param context  Context used to open the input stream
     * @param uri      content:// Uri of the image to load
     * @param fileName Human-readable file name used in log messages
     */
    fun loadImage(context: Context, uri: Uri, fileName: String) {
        Log.d(TAG, "ImageViewerViewModel: start load image uri=$uri, name=$fileName")
        viewModelScope.launch {
            // Reset on every call so that content or an error from an earlier load is not left
            // showing.
            _uiState.value = ImageUiState.Loading

            withContext(Dispatchers.IO) {
                try {
                    // ── Retrieve actual file size from ContentResolver (-1 if unavailable) ──
                    val fileSize: Long = try {
                        context.contentResolver
                            .openFileDescriptor(uri, "r")
                            ?.use { pfd -> pfd.statSize }
                            ?: -1L
                    } catch (e: Exception) {
                        -1L
                    }

                    Log.d(TAG, "FileOpen: starting load image uri=$uri, name=$fileName, size=$fileSize bytes")

                    // ── Pass 1 : bounds-only decode – no pixel allocation ────────────────
                    val boundsOptions = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    (context.contentResolver.openInputStream(uri)
                        ?: throw IllegalArgumentException("Cannot open input stream for Uri: $uri")
                    ).use { stream ->
                        BitmapFactory.decodeStream(stream, null, boundsOptions)
                    }

                    val originalWidth = boundsOptions.outWidth
                    val originalHeight = boundsOptions.outHeight

                    // A bounds-only decode returns no bitmap, so non-positive dimensions are the
                    // only sign that the data could not be read as an image.
                    if (originalWidth <= 0 || originalHeight <= 0) {
                        throw IllegalStateException(context.getString(R.string.viewer_error_image_corrupt))
                    }

                    // ── Calculate inSampleSize ───────────────────────────────────────────
                    var inSampleSize = 1
                    // Halves each dimension until both fit within MAX_DIMENSION, using integer
                    // division and powers of two. Example: 10000x3000 gives 10000, then 5000, then
                    // 2500, so inSampleSize ends at 4 and the decode is about 2500x750.
                    while (originalWidth / inSampleSize > MAX_DIMENSION ||
                        originalHeight / inSampleSize > MAX_DIMENSION
                    ) {
                        inSampleSize *= 2
                    }

                    // ── Pass 2 : full decode with inSampleSize ───────────────────────────
                    val decodeOptions = BitmapFactory.Options().apply {
                        this.inSampleSize = inSampleSize
                        // At 4 bytes per pixel, a bitmap of at most 4096x4096 needs at most 64
                        // MiB.
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }

                    // The first stream was consumed and closed by the bounds pass, so a fresh one
                    // is needed. A null result, from either the stream or the decoder, becomes an
                    // error.
                    val bitmap = context.contentResolver.openInputStream(uri)
                        ?.use { stream ->
                            BitmapFactory.decodeStream(stream, null, decodeOptions)
                        }
                        ?: throw IllegalArgumentException("Failed to decode image bitmap")

                    Log.d(
                        TAG,
                        "FileOpen: image decoded successfully " +
                                "(${originalWidth}x${originalHeight}, sampleSize=$inSampleSize)"
                    )

                    // Reports the source dimensions, which may be larger than the sampled bitmap's
                    // own size.
                    _uiState.value = ImageUiState.Content(
                        bitmap = bitmap,
                        width = originalWidth,
                        height = originalHeight,
                        fileSize = fileSize
                    )

                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "FileOpen: OutOfMemoryError loading image: ${e.message}", e)
                    _uiState.value = ImageUiState.Error(
                        context.getString(R.string.viewer_error_image_oom)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "FileOpen: error loading image: ${e.message}", e)
                    // The exception message can be null, so a fixed fallback text is used.
                    _uiState.value = ImageUiState.Error(e.message ?: "Failed to load image")
                }
            }
        }
    }
}
