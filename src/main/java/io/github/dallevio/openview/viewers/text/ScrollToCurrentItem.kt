package io.github.dallevio.openview.viewers.text

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls again to the current first visible item and its offset. */
internal suspend fun scrollToCurrentItem(listState: LazyListState) {
    // Both values are read before scrolling, so the list returns to exactly where it rests now.
    val firstIndex = listState.firstVisibleItemIndex
    val firstOffset = listState.firstVisibleItemScrollOffset
    listState.scrollToItem(firstIndex, firstOffset)
}
