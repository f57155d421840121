/*
 * Models the code screen as one of three states: loading, an error message, or content holding the
 * file's lines plus display and search settings.
 */
package io.github.dallevio.openview.viewers.code

sealed interface CodeUiState {
    object Loading : CodeUiState
    
    /**
     * By default the content is fully loaded and unwrapped at 14 sp, and search is closed with no
     * matches and index -1.
     */
    data class Content(
        val fileName: String,
        val lines: List<String>,
        val totalLines: Int,
        val language: String,
        val encoding: String,
        val sizeBytes: Long,
        val isLargeFile: Boolean,
        val isFullLoadComplete: Boolean = true,
        val wordWrap: Boolean = false,
        val fontSizeSp: Int = 14,
        val zoomScale: Float = 1.0f,
        val isSearchOpen: Boolean = false,
        val searchQuery: String = "",
        val searchMatches: List<CodeSearchMatch> = emptyList(),
        val currentMatchIndex: Int = -1,
        val isEmpty: Boolean = false
    ) : CodeUiState

    data class Error(val message: String) : CodeUiState
}
