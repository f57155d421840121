/*
 * Models the docx viewer screen as loading, parsed content with zoom and search settings, or an
 * error carrying a message.
 */
package io.github.dallevio.openview.viewers.docx

sealed interface DocxUiState {
    object Loading : DocxUiState

    /**
     * currentMatchIndex defaults to 0 even while searchMatches is empty.
     */
    data class Content(
        val fileName: String,
        val elements: List<DocxElement>,
        val isEmpty: Boolean = false,
        val zoomScale: Float = 1f,
        val isSearchOpen: Boolean = false,
        val searchQuery: String = "",
        val searchMatches: List<DocxSearchMatch> = emptyList(),
        val currentMatchIndex: Int = 0,
    ) : DocxUiState

    data class Error(val message: String) : DocxUiState
}
