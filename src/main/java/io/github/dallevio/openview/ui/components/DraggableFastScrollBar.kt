package io.github.dallevio.openview.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset

import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fast scrollbar for [LazyListState] that supports both tap-to-seek and drag-to-seek on a
 * dedicated touch target while keeping the visible appearance unchanged.
 *
 * The bar sits at the end edge of its container.
 *
 * @param listState The list state to observe and drive. Must be the same instance used on
 *   the [LazyColumn][androidx.compose.foundation.lazy.LazyColumn].
 * @param totalItems Total number of items in the list. Nothing is drawn when it is 1 or less.
 * @param modifier Modifier forwarded to the root [BoxWithConstraints].
 */
@Composable
fun DraggableFastScrollBar(
    listState: LazyListState,
    totalItems: Int,
    modifier: Modifier = Modifier,
) {
    if (totalItems <= 1) return

    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    var isDragging by remember { mutableStateOf(false) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val scrollbarDescription = stringResource(R.string.content_desc_fast_scrollbar)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(Dimens.scrollbarTouchTargetWidth)
            .semantics(mergeDescendants = false) {
                contentDescription = scrollbarDescription
            }
            .testTag("draggable_fast_scrollbar"),
        contentAlignment = Alignment.TopEnd,
    ) {
        val trackHeightPx = with(density) { maxHeight.toPx() }
        val minThumbPx = with(density) { Dimens.scrollbarThumbMinHeight.toPx() }

        // totalItems >= 2 is guaranteed — early return above.
        // visibleCount is clamped to at least 1 so an empty visibleItemsInfo still
        // yields a thumb with a usable size.
        val visibleCount = listState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        // The thumb is proportional to the visible share. For example, 5 of 20 items on an 800 px
        // track gives 200 px, then it is clamped between the minimum height and the full track.
        val thumbHeightPx = (visibleCount.toFloat() / totalItems * trackHeightPx)
            .coerceIn(minThumbPx, trackHeightPx)
        // Held at 1 px or more, even when the thumb fills the whole track.
        val maxScrollOffsetPx = (trackHeightPx - thumbHeightPx).coerceAtLeast(1f)
        // The drag handler outlives the composition that started it, so it reads these two
        // through states that always hold the latest values.
        val currentThumbHeightPx by rememberUpdatedState(thumbHeightPx)
        val currentMaxScrollOffsetPx by rememberUpdatedState(maxScrollOffsetPx)

        // Reads only the first visible item's index and pixel offset. For example, index 3
        // scrolled 50 px into a 200 px item gives 3.25; with 20 items and 5 visible that is 3.25 /
        // 15 ≈ 0.22 of the travel. Keyed on both counts, which change after the first layout and
        // as a file streams in.
        val scrollFraction by remember(totalItems, visibleCount) {
            derivedStateOf {
                val firstIdx = listState.firstVisibleItemIndex
                val firstOffset = listState.firstVisibleItemScrollOffset
                val firstItemSize = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull()?.size?.coerceAtLeast(1) ?: 1
                val partialFraction = firstOffset.toFloat() / firstItemSize
                val effectiveProgress = firstIdx.toFloat() + partialFraction
                // totalItems - visibleCount can be <= 0 when all items are visible.
                // coerceAtLeast(1) ensures division is always valid.
                val totalScrollable = (totalItems - visibleCount).coerceAtLeast(1)
                (effectiveProgress / totalScrollable).coerceIn(0f, 1f)
            }
        }

        // While dragging, the thumb follows the finger rather than the list, because scrollToItem
        // lands on whole items and runs asynchronously, so the list position would make the thumb
        // jump.
        val currentOffsetPx = if (isDragging) {
            dragOffsetY.coerceIn(0f, maxScrollOffsetPx)
        } else {
            scrollFraction * maxScrollOffsetPx
        }

        // Faint track rail for affordance, spanning the full height of the
        // touch target column so the user knows the scrollbar exists.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(Dimens.scrollbarTrackWidth)
                .background(
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
                    RoundedCornerShape(Dimens.scrollbarCornerRadius),
                ),
        )

        // Touch target column that receives the tap and drag gestures.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(Dimens.scrollbarTouchTargetWidth)
                .pointerInput(totalItems, trackHeightPx) {
                detectTapGestures(
                    onTap = { offset ->
                        scrollToIndex(trackHeightPx, totalItems, coroutineScope, listState, offset.y)
                    },
                )
            }
            .pointerInput(totalItems, trackHeightPx) {
                detectDragGestures(
                    onDragStart = { offset ->
                        isDragging = true
                        dragOffsetY = (offset.y - currentThumbHeightPx / 2f)
                            .coerceIn(0f, currentMaxScrollOffsetPx)
                        scrollToIndex(trackHeightPx, totalItems, coroutineScope, listState, offset.y)
                    },
                    onDragEnd = { isDragging = false },
                    onDragCancel = { isDragging = false },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffsetY = (dragOffsetY + dragAmount.y)
                            .coerceIn(0f, currentMaxScrollOffsetPx)
                        scrollToIndex(
                            trackHeightPx, totalItems, coroutineScope, listState,
                            dragOffsetY + currentThumbHeightPx / 2f,
                        )
                    },
                )
            },
    ) {
            val thumbHeightDp = with(density) { thumbHeightPx.toDp() }
            // Full opacity while dragging gives visible feedback that the thumb is held.
            val thumbColor = if (isDragging) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset { IntOffset(0, currentOffsetPx.roundToInt()) }
                    .height(thumbHeightDp)
                    .width(Dimens.scrollbarThumbWidth)
                    .background(thumbColor, RoundedCornerShape(Dimens.scrollbarCornerRadius)),
            )
    } // end touch column
    } // end BoxWithConstraints
}

private fun scrollToIndex(
    trackHeightPx: Float,
    totalItems: Int,
    scope: CoroutineScope,
    listState: LazyListState,
    offsetY: Float,
) {
    // For example, a touch at 400 px on an 800 px track with 21 items gives 0.5 × 20 = index 10.
    val clampedFraction = offsetY.coerceIn(0f, trackHeightPx) / trackHeightPx
    // totalItems >= 2 guaranteed by the early return; totalItems - 1 >= 1.
    // coerceIn clamps the result to [0, totalItems - 1] in case of float rounding.
    val lastIndex = totalItems - 1
    val targetIndex = (clampedFraction * lastIndex).roundToInt().coerceIn(0, lastIndex)
    // Each call launches its own jump, with no animation, so every drag event issues a new scroll.
    scope.launch {
        listState.scrollToItem(targetIndex)
    }
}
