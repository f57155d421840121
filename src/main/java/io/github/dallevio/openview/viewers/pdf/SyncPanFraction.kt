/*
 * Records the scroll position as a fraction of its maximum, the inverse of applyZoomScroll; with
 * no scroll range, the previous fraction is kept.
 */
package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState

/** Sync panFraction from current scroll position. */
fun syncPanFraction(hScrollState: ScrollState, panFraction: MutableFloatState) {
    if (hScrollState.maxValue > 0) {
        panFraction.floatValue = (hScrollState.value.toFloat() / hScrollState.maxValue).coerceIn(0f, 1f)
    }
}
