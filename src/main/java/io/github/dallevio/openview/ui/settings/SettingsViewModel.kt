/*
 * Exposes the theme and font settings to the UI as one StateFlow and passes user choices to the
 * settings store. Stored values come back as a theme name and an sp integer and are mapped to
 * enums. The setters persist the name or size, so the combined flow emits again.
 */
package io.github.dallevio.openview.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.github.dallevio.openview.data.settings.SettingsManager

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsManager = SettingsManager(application)

    /**
     * The upstream stays active for 5 s after the last collector leaves, and reports the defaults
     * until the first emission.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        settingsManager.themeModeFlow,
        settingsManager.fontSizeFlow
    ) { themeModeName, fontSizeSp ->
        val themeMode = try {
            AppThemeMode.valueOf(themeModeName)
        } catch (e: Exception) {
            // Any name that valueOf rejects resolves to DARK here.
            if (themeModeName == "LIGHT") AppThemeMode.LIGHT else AppThemeMode.DARK
        }
        
        // The size must match exactly, so a stored 16 falls back to MEDIUM.
        val fontSize = FontSizePreference.entries.find { it.sizeSp == fontSizeSp } ?: FontSizePreference.MEDIUM
        SettingsUiState(themeMode = themeMode, fontSize = fontSize)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SettingsUiState()
    )

    fun setThemeMode(mode: AppThemeMode) {
        viewModelScope.launch {
            settingsManager.saveThemeMode(mode.name)
        }
    }

    fun setFontSize(fontSize: FontSizePreference) {
        viewModelScope.launch {
            settingsManager.saveFontSize(fontSize.sizeSp)
        }
    }
}
