package io.github.dallevio.openview.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Reports two-finger pinches and double taps on the modified element.
 *
 * Pinch events are read in the initial pass, before the content underneath sees them. Only while
 * two or more pointers are down are their moves consumed, so a one-finger drag still scrolls a
 * list below, while a pinch does not scroll it.
 *
 * @param onZoom Called for each change of the pinch with the scale factor since the previous
 *   event (above 1 spreads, below 1 pinches) and the centroid of the pointers, in this element's
 *   local pixels.
 * @param onDoubleTap Called on a double tap.
 */
fun Modifier.pinchZoom(
    onZoom: (zoom: Float, centroid: Offset) -> Unit,
    onDoubleTap: () -> Unit,
): Modifier = this
    .pointerInput(onZoom) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) {
                    // calculateZoom returns 1 when fewer than two pointers stayed down between
                    // the two events, so a pointer that just landed or lifted reports nothing.
                    val zoomChange = event.calculateZoom()
                    if (zoomChange != 1f) {
                        onZoom(zoomChange, event.calculateCentroid(useCurrent = true))
                    }
                    event.changes.forEach { change ->
                        if (change.positionChanged()) change.consume()
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }
    .pointerInput(onDoubleTap) {
        detectTapGestures(onDoubleTap = { onDoubleTap() })
    }
