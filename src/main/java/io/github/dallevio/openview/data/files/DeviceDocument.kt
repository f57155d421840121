/*
 * Immutable record of one document found on the device, with its size and time already formatted
 * for display and the home tab it belongs to.
 */
package io.github.dallevio.openview.data.files

import android.net.Uri
import io.github.dallevio.openview.ui.home.HomeTab

data class DeviceDocument(
    val id: String,
    val name: String,
    val uri: Uri,
    val extension: String,
    val sizeBytes: Long,
    val formattedSize: String,
    val folderName: String,
    val lastModified: Long,
    val lastModifiedFormatted: String,
    val tab: HomeTab
)
