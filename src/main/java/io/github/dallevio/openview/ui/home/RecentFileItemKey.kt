/*
 * Index-based key lookup over items, or null when no key function exists.
 */
package io.github.dallevio.openview.ui.home

internal fun recentItemKey(key: ((item: RecentFileItem) -> Any)?, items: List<RecentFileItem>): ((Int) -> Any)? =
    if (key != null) ({ index ->
        key.invoke(items[index])
    }) else null
