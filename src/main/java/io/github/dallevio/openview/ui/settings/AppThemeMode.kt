/*
 * Lists the four color schemes the settings screen can select.
 */
package io.github.dallevio.openview.ui.settings

enum class AppThemeMode { LIGHT, DARK, RED, FOREST }
