package io.github.dallevio.openview.viewers.image

import android.graphics.Bitmap

/**
 * UI state for the image viewer screen.
 */
sealed class ImageUiState {
    /** Loading / decoding in progress. */
    object Loading : ImageUiState()

    /**
     * Bitmap successfully decoded and ready for display.
     *
     * @param bitmap   decoded [Bitmap] ready for display
     * @param width    width of the source image in pixels (before any sample-size reduction)
     * @param height   height of the source image in pixels
     * @param fileSize file size in bytes (-1 if unknown)
     */
    data class Content(
        val bitmap: Bitmap,
        val width: Int,
        val height: Int,
        val fileSize: Long
    ) : ImageUiState()

    /** Decoding failed; [message] describes the error. */
    data class Error(val message: String) : ImageUiState()
}
