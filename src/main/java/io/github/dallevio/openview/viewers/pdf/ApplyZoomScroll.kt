/*
 * Converts the stored pan fraction into a horizontal scroll offset for content zoomed wider than
 * the screen. At zoom 1 or below, it resets the scroll to the left edge and the fraction to
 * centre.
 */
package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import kotlin.math.roundToInt

/** Apply horizontal scroll position based on current zoom and panFraction. */
suspend fun applyZoomScroll(
    hScrollState: ScrollState,
    screenWidthPx: Int,
    zoomScale: MutableFloatState,
    panFraction: MutableFloatState,
) {
    if (zoomScale.floatValue <= 1f) {
        hScrollState.scrollTo(0)
        panFraction.floatValue = 0.5f
    } else {
        // At 1080 px and zoom 1.5 the extra width is 540, so a fraction of 0.5 scrolls to 270.
        val extraContent = (screenWidthPx * (zoomScale.floatValue - 1f)).roundToInt()
        if (extraContent > 0) {
            val targetScroll = (extraContent * panFraction.floatValue).roundToInt().coerceIn(0, extraContent)
            hScrollState.scrollTo(targetScroll)
        }
    }
}
