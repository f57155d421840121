/*
 * Builds lazy-list item content rendering one recent file as a card with tap and delete actions.
 */
package io.github.dallevio.openview.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dallevio.openview.ui.components.FileCard

/**
 * Index must lie within items; both callbacks receive the captured item rather than the index.
 */
internal fun recentFileLazyItem(
    items: List<RecentFileItem>,
    onFileClick: (RecentFileItem) -> Unit,
    onRemoveRecent: (RecentFileItem) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index ->
        val item = items[index]
        FileCard(
            fileName = item.fileName,
            subtitle = item.subtitle,
            extension = item.extension,
            onClick = { onFileClick(item) },
            onDeleteClicked = { onRemoveRecent(item) }
        )
    }
