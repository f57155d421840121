package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.lazy.LazyListState

/** Scroll list to specific page (1-indexed). */
suspend fun scrollListToPage(listState: LazyListState, targetPage: Int) {
    // Pages count from 1 but list items from 0, so page 1 is item 0.
    listState.animateScrollToItem(targetPage - 1)
}
