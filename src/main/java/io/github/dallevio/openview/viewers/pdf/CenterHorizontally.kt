/*
 * Animates horizontal scroll to half the width that scaling adds: 1000 px at scale 2 adds 1000, so
 * it scrolls to 500.
 */
package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

/** Center content horizontally at the target scale. */
suspend fun centerHorizontally(hScrollState: ScrollState, screenWidthPx: Int, targetScale: Float) {
    val extraContent = (screenWidthPx * (targetScale - 1f)).roundToInt()
    val targetScroll = extraContent / 2
    hScrollState.animateScrollTo(targetScroll)
}
