/*
 * Display-ready row for one recent file, built by HomeViewModel's mapping.
 */
package io.github.dallevio.openview.ui.home

data class RecentFileItem(
    val id: Long,
    val fileName: String,
    val fileUri: String,
    val extension: String,
    val formattedSize: String,
    val subtitle: String,
    val tab: HomeTab
)
