/*
 * Represents an update check outcome: details of an available release, no update needed, or a
 * failure message.
 */
package io.github.dallevio.openview.data.update

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
    data object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
