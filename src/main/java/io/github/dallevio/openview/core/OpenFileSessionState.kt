package io.github.dallevio.openview.core

/**
 * State representation of the opening file pipeline.
 */
sealed interface OpenFileSessionState {
    /**
     * Idle at start and after reset; Loading while openUri runs.
     */
    object Idle : OpenFileSessionState
    object Loading : OpenFileSessionState
    data class Ready(val fileInfo: OpenedFileInfo) : OpenFileSessionState
    data class Error(val errorMessage: String) : OpenFileSessionState
}
