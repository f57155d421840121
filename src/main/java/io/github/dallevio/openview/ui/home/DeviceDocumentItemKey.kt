/*
 * Wraps a per-document key function as an index lookup, or yields null when none is given.
 */
package io.github.dallevio.openview.ui.home

import io.github.dallevio.openview.data.files.DeviceDocument

internal fun deviceDocumentItemKey(
    key: ((item: DeviceDocument) -> Any)?,
    deviceDocuments: List<DeviceDocument>
): ((Int) -> Any)? = if (key != null) { index -> key.invoke(deviceDocuments[index]) } else null
