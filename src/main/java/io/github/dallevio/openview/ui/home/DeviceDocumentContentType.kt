package io.github.dallevio.openview.ui.home

import io.github.dallevio.openview.data.files.DeviceDocument

/**
 * Maps a list index to the document's content type; indexes must lie within deviceDocuments.
 */
internal fun deviceDocumentContentType(
    contentType: ((item: DeviceDocument) -> Any?),
    deviceDocuments: List<DeviceDocument>
): (Int) -> Any? =
    { index -> contentType.invoke(deviceDocuments[index]) }
