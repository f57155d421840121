package io.github.dallevio.openview.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for the "settings" file; a second instance on the
 * same file would fail at runtime.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
