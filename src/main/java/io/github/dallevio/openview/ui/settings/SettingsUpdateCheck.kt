/*
 * Asks the update manager whether a newer release exists and writes the outcome into Compose
 * states owned by the caller. The checking flag is cleared first, then either the update info or
 * the message state is set, depending on the result.
 */
package io.github.dallevio.openview.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import io.github.dallevio.openview.R
import io.github.dallevio.openview.data.settings.SettingsManager
import io.github.dallevio.openview.data.update.UpdateCheckResult
import io.github.dallevio.openview.data.update.UpdateInfo
import io.github.dallevio.openview.data.update.UpdateManager

// Runs an update check, records the check time on success and publishes the outcome to the given states.
internal suspend fun checkForUpdatesAndReport(
    currentVersionName: String,
    settingsManager: SettingsManager,
    context: Context,
    isCheckingUpdates: MutableState<Boolean>,
    availableUpdateInfo: MutableState<UpdateInfo?>,
    updateCheckMessage: MutableState<String?>
) {
    val result = UpdateManager.checkForUpdates(currentVersionName)
    // Cleared before branching, so the progress state ends for every outcome.
    isCheckingUpdates.value = false
    when (result) {
        is UpdateCheckResult.UpdateAvailable -> {
            // Only completed checks record a timestamp, so an error leaves the last check time
            // unchanged.
            settingsManager.saveLastUpdateCheckMillis(System.currentTimeMillis())
            availableUpdateInfo.value = result.info
        }
        is UpdateCheckResult.UpToDate -> {
            settingsManager.saveLastUpdateCheckMillis(System.currentTimeMillis())
            updateCheckMessage.value = context.getString(R.string.update_status_up_to_date)
        }
        is UpdateCheckResult.Error -> {
            // Errors show the manager's own message text.
            updateCheckMessage.value = result.message
        }
    }
}
