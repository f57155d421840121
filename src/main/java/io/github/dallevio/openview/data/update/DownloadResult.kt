/*
 * Models the three outcomes of an APK download: a saved file, an error message, or cancellation.
 */
package io.github.dallevio.openview.data.update

import java.io.File

sealed class DownloadResult {
    data class Success(val apkFile: File) : DownloadResult()
    data class Error(val message: String) : DownloadResult()
    data object Cancelled : DownloadResult()
}
