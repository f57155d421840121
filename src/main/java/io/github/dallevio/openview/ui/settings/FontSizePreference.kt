/*
 * Pairs each selectable text size with its label and sp value.
 */
package io.github.dallevio.openview.ui.settings

enum class FontSizePreference(val title: String, val sizeSp: Int) {
    SMALL("Small (12sp)", 12),
    MEDIUM("Medium (14sp)", 14),
    LARGE("Large (18sp)", 18);
}
