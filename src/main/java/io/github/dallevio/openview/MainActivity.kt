/*
 * Hosts the app's Compose screen and serves as the entry point for opening files from other apps.
 * On creation it clears old updates, sends any ACTION_VIEW intent to OpenFileSession and starts a
 * background update check before setting the themed content with the navigation graph. The
 * background check and the update dialog share the autoUpdateInfo state: the check fills it, and
 * dismissing the dialog clears it and stores the time, which delays the next automatic check by
 * ten days. Intents that arrive later through onNewIntent go through the same handler.
 */
package io.github.dallevio.openview

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.settings.SettingsManager
import io.github.dallevio.openview.data.update.UpdateCheckResult
import io.github.dallevio.openview.data.update.UpdateDialog
import io.github.dallevio.openview.data.update.UpdateInfo
import io.github.dallevio.openview.data.update.UpdateManager
import io.github.dallevio.openview.navigation.OpenViewNavGraph
import io.github.dallevio.openview.ui.settings.AppThemeMode
import io.github.dallevio.openview.ui.theme.OpenViewTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    
    private val settingsManager by lazy { SettingsManager(applicationContext) }
    /**
     * A non-null value shows UpdateDialog over the navigation graph, and null hides it. Because it
     * is Compose state, assigning it recomposes the content.
     */
    private val autoUpdateInfo = mutableStateOf<UpdateInfo?>(null)

    companion object {
        private const val TEN_DAYS_MILLIS = 10L * 24 * 60 * 60 * 1000 // 864,000,000 ms
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable edge-to-edge display
        enableEdgeToEdge()
        
        // Clean old updates
        UpdateManager.cleanOldUpdates(applicationContext)
        
        // Check if activity was launched with ACTION_VIEW
        handleIncomingIntent(intent)
        
        // Run automatic update check in background, if enough time has passed
        checkAutomaticUpdates()
        
        setContent {
            // "DARK" is used until the settings flow emits its first stored value.
            val themeMode = settingsManager.themeModeFlow.collectAsStateWithLifecycle(initialValue = "DARK")
            val systemDark = isSystemInDarkTheme()
            // Any stored string not listed here, such as a system-follow value, maps to DARK or
            // LIGHT according to the current system dark setting.
            val appThemeMode = when (themeMode.value) {
                "RED" -> AppThemeMode.RED
                "DARK" -> AppThemeMode.DARK
                "LIGHT" -> AppThemeMode.LIGHT
                "FOREST" -> AppThemeMode.FOREST
                else -> if (systemDark) AppThemeMode.DARK else AppThemeMode.LIGHT
            }
            
            OpenViewTheme(mode = appThemeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    OpenViewNavGraph()

                    // Automatic background update prompt
                    autoUpdateInfo.value?.let { info ->
                        UpdateDialog(
                            info = info,
                            onDismiss = {
                                autoUpdateInfo.value = null
                                // Record the dismissal time so the automatic check waits another 10 days.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    settingsManager.saveLastUpdateCheckMillis(System.currentTimeMillis())
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and compares the stored last-check time with now. For example,
     * with lastCheck = 1,000,000,000 and now = 1,864,000,000, the difference is exactly
     * 864,000,000, so the check runs. The check only saves a new time when an update is found or
     * the app is up to date. On an Error result, or when any exception is swallowed, nothing is
     * saved, so the check runs again on the next launch.
     */
    private fun checkAutomaticUpdates() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val lastCheck = settingsManager.getLastUpdateCheckMillis()
                val now = System.currentTimeMillis()
                
                // Only check if 10 days have passed
                if (now - lastCheck >= TEN_DAYS_MILLIS) {
                    val currentVersion = UpdateManager.getInstalledVersionName(applicationContext)
                    when (val result = UpdateManager.checkForUpdates(currentVersion)) {
                        is UpdateCheckResult.UpdateAvailable -> {
                            // Start timer when update is found, showing that it has been remembered.
                            settingsManager.saveLastUpdateCheckMillis(now)
                            // Switches to the main thread so the state that shows the dialog is
                            // changed on the UI thread.
                            withContext(Dispatchers.Main) {
                                autoUpdateInfo.value = result.info
                            }
                        }
                        is UpdateCheckResult.UpToDate -> {
                            // If the application is up to date, the timer starts.
                            settingsManager.saveLastUpdateCheckMillis(now)
                        }
                        is UpdateCheckResult.Error -> {
                            // Errors of the automatic check are ignored silently.
                        }
                    }
                }
            } catch (e: Exception) {
                // Silent failure
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later calls to getIntent return this newer one and not the
        // one from launch.
        setIntent(intent)
        handleIncomingIntent(intent)
    }
    
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        
        val action = intent.action
        val data = intent.data
        
        // Only VIEW intents that carry a URI are handled, and all others are ignored.
        if (action == Intent.ACTION_VIEW && data != null) {
            Log.d("FileOpen", "VIEW intent received in MainActivity: scheme=${data.scheme}, authority=${data.authority}")
            // Passes the activity itself as the context for opening the URI.
            OpenFileSession.openUri(this, data)
        }
    }
}
