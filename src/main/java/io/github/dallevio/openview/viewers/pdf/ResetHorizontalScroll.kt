/*
 * Animates horizontal scroll back to the left edge rather than jumping there.
 */
package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.ScrollState

/** Reset horizontal scroll to 0. */
suspend fun resetHorizontalScroll(hScrollState: ScrollState) {
    hScrollState.animateScrollTo(0)
}
