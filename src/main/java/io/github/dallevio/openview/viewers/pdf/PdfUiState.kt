package io.github.dallevio.openview.viewers.pdf

/**
 * PDF viewer UI state.
 * Immutable and holds all display information.
 */
sealed interface PdfUiState {
    object Loading : PdfUiState

    /**
     * Pages count from 1, the default currentPage; a zoomScale of 1f means no zoom.
     */
    data class Content(
        val fileName: String,
        val totalPages: Int,
        val currentPage: Int = 1,
        val zoomScale: Float = 1f,
        val isNightMode: Boolean = false,
        val fitMode: PdfFitMode = PdfFitMode.FIT_WIDTH,
    ) : PdfUiState

    /**
     * Carries no partial content, only the message.
     */
    data class Error(val message: String) : PdfUiState
}
