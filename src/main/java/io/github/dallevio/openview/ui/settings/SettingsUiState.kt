/*
 * Holds the current theme and font choice, defaulting to dark and medium.
 */
package io.github.dallevio.openview.ui.settings

data class SettingsUiState(
    val themeMode: AppThemeMode = AppThemeMode.DARK,
    val fontSize: FontSizePreference = FontSizePreference.MEDIUM
)
