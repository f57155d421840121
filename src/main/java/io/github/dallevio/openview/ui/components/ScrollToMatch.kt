package io.github.dallevio.openview.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope

import kotlinx.coroutines.launch

/**
 * Handler for a search bar's previous and next buttons: it runs the step it is given, then
 * scrolls [listState] to the item that [currentMatchItem] names, unless that item is on screen.
 */
@Composable
fun rememberScrollToMatch(listState: LazyListState, currentMatchItem: () -> Int?): (step: () -> Unit) -> Unit {
    val coroutineScope = rememberCoroutineScope()
    return { step ->
        step()
        val index = currentMatchItem()
        if (index != null && listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            coroutineScope.launch { listState.scrollToItem(index) }
        }
    }
}
