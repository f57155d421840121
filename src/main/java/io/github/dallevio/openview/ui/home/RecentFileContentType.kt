/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package io.github.dallevio.openview.ui.home

internal fun recentItemContentType(
    contentType: ((item: RecentFileItem) -> Any?),
    items: List<RecentFileItem>
): (Int) -> Any? =
    { index -> contentType.invoke(items[index]) }
