package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.ScrollState

/** Scroll horizontally to target without animation. */
suspend fun scrollHorizontallyTo(hScrollState: ScrollState, targetScroll: Int) {
    // Jumps at once, unlike the animated scroll helpers here.
    hScrollState.scrollTo(targetScroll)
}
