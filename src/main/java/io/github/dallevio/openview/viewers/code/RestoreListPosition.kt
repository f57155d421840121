package io.github.dallevio.openview.viewers.code

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls the list back to its current first visible item and offset. */
internal suspend fun LazyListState.restoreListPosition() {
    // Both values are read before scrolling, so the scroll targets the position held on entry.
    val index  = firstVisibleItemIndex
    val offset = firstVisibleItemScrollOffset
    scrollToItem(index, offset)
}
