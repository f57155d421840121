package io.github.dallevio.openview.ui.home

import io.github.dallevio.openview.data.files.DeviceDocument

/**
 * Maps a list index to the document's content type; indexes must lie within devicefiles.
 */
internal fun itemContentType(
    contentType: ((item: DeviceDocument) -> Any?),
    devicefiles: List<DeviceDocument>
): (Int) -> Any? =
    { ind -> contentType.invoke(devicefiles[ind]) }
