/*
 * Immutable record of a file the app has opened, with its detected type.
 */
package io.github.dallevio.openview.core

import android.net.Uri

data class OpenedFileInfo(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val fileType: FileType
)
