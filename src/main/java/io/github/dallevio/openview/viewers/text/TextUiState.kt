package io.github.dallevio.openview.viewers.text

/** UI state for the text viewer. */
sealed interface TextUiState {
    /** Initial asynchronous file load is in progress. */
    object Loading : TextUiState

    /** File was loaded successfully and ready to display. */
    data class Content(
        val fileName: String,
        val lines: List<String>,
        val totalLines: Int,
        val encoding: String,
        val sizeBytes: Long,
        val isLargeFile: Boolean,
        /** True when all lines of the file are present in memory. */
        val isFullLoadComplete: Boolean = true,
        val wordWrap: Boolean = true,
        val fontSizeSp: Int = 16,
        val zoomScale: Float = 1f,
        val isSearchOpen: Boolean = false,
        val searchQuery: String = "",
        val searchMatches: List<TextSearchMatch> = emptyList(),
        val currentMatchIndex: Int = -1,
        val isEmpty: Boolean = false,
    ) : TextUiState

    /** Loading failed; [message] describes the failure. */
    data class Error(val message: String) : TextUiState
}
