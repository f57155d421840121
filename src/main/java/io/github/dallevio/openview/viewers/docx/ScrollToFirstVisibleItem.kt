/*
 * Scrolls a list to the position it already shows, from a coroutine, because `scrollToItem`
 * suspends.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToFirstVisibleItem(listState: LazyListState) {
    // Both values are captured before the scroll, so the call restores that exact index and pixel
    // offset.
    val firstVisibleItemIndex = listState.firstVisibleItemIndex
    val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
    listState.scrollToItem(firstVisibleItemIndex, firstVisibleItemScrollOffset)
}
