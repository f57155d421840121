package io.github.dallevio.openview.ui.home

import io.github.dallevio.openview.data.files.DeviceDocument

/**
 * With no key given this returns null, so the lazy list keys items by position.
 */
internal fun itemKey(
    key: ((item: DeviceDocument) -> Any)?,
    devicefiles: List<DeviceDocument>
): ((Int) -> Any)? = if (key != null) { ind -> key.invoke(devicefiles[ind]) } else null
