/*
 * Stores theme mode, font size and the last update-check time in the Context's Preferences
 * DataStore. Theme and font size are exposed as Flows that emit again after each stored change and
 * fall back to "SYSTEM" and 14 while unset. The update-check time is read once on demand, and each
 * save runs its own edit transaction.
 */
package io.github.dallevio.openview.data.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Lokal tercihler (tema, font boyutu, son güncelleme kontrolü zamanı).
 */
class SettingsManager(private val context: Context) {

    val themeModeFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE] ?: "SYSTEM"
    }

    val fontSizeFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_FONT_SIZE] ?: 14
    }

    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_THEME_MODE] = mode
        }
    }

    suspend fun saveFontSize(sizeSp: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_FONT_SIZE] = sizeSp
        }
    }

    suspend fun getLastUpdateCheckMillis(): Long {
        // Reads only the current snapshot instead of observing, and 0L means no check has been
        // saved yet.
        return context.dataStore.data.first()[KEY_LAST_UPDATE_CHECK] ?: 0L
    }

    suspend fun saveLastUpdateCheckMillis(millis: Long) {
        context.dataStore.edit { prefs ->
            prefs[KEY_LAST_UPDATE_CHECK] = millis
        }
    }

    /**
     * These key names are what is persisted, so renaming one leaves values already stored under
     * the old name unread.
     */
    companion object {
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        val KEY_FONT_SIZE = intPreferencesKey("font_size_sp")
        val KEY_LAST_UPDATE_CHECK = longPreferencesKey("last_update_check_millis")
    }
}
