/*
 * Builds lazy-list item content showing one device document as a card.
 */
package io.github.dallevio.openview.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dallevio.openview.data.files.DeviceDocument

/**
 * Index must lie within deviceDocuments; the click passes the captured document, not the index.
 */
internal fun deviceFileLazyItem(
    deviceDocuments: List<DeviceDocument>,
    onDeviceFileClick: (DeviceDocument) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index ->
        val item = deviceDocuments[index]
        DeviceDocumentCard(
            deviceDocument = item,
            onClick = { onDeviceFileClick(item) })
    }
