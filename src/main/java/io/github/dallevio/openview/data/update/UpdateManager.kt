package io.github.dallevio.openview.data.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.dallevio.openview.R

import kotlinx.coroutines.launch

/**
 * Shows one dialog at a time, picked in a fixed order: the install-permission explainer, then any
 * download error, then download progress, then the update offer. Each branch returns early so only
 * one AlertDialog is built per composition.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    var downloadError by remember { mutableStateOf<String?>(null) }
    // Read through a lambda by downloadAndVerifyApk, so the Cancel button's write reaches the
    // download that is already running.
    var isCancelled by remember { mutableStateOf(false) }
    var showUnknownSourcesDialog by remember { mutableStateOf(false) }

    // Show "Allow installs from this source" explainer dialog
    if (showUnknownSourcesDialog) {
        AlertDialog(
            onDismissRequest = { showUnknownSourcesDialog = false },
            title = { Text("Allow Installation") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("To install OpenView updates, Android needs permission to install apps from this source.")
                    Text("Tap 'Open Settings' below, then:")
                    Text("1. Enable \"Allow from this source\"")
                    Text("2. Come back and tap \"Update Now\" again")
                }
            },
            confirmButton = {
                Button(onClick = {
                    showUnknownSourcesDialog = false
                    context.startActivity(UpdateManager.getManageUnknownAppSourcesIntent(context))
                }) {
                    Text("Open Settings")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUnknownSourcesDialog = false }) {
                    Text("Cancel")
                }
            }
        )
        // Dismissing the explainer falls back to the update offer, since no other state changes.
        return
    }

    // Copied to a local because a delegated property can't be smart-cast to non-null.
    val error = downloadError
    if (error != null) {
        AlertDialog(
            onDismissRequest = { downloadError = null; onDismiss() },
            title = { Text("Download Failed") },
            text = { Text(error) },
            confirmButton = {
                Button(onClick = { downloadError = null; onDismiss() }) {
                    Text("OK")
                }
            }
        )
        return
    }

    if (isDownloading) {
        // Back presses and outside taps are ignored here, so the Cancel button is the only way to
        // leave during a download.
        AlertDialog(
            onDismissRequest = { /* block dismiss during download */ },
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("Updating OpenView")
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Progress runs from 0 to 100. At 100 the bytes are in, and the remaining step
                    // is verification.
                    if (downloadProgress < 100) {
                        Text(stringResource(R.string.update_status_downloading, downloadProgress))
                    } else {
                        Text(stringResource(R.string.update_status_verifying))
                    }
                    // Maps percent to the 0..1 range, e.g. 37 becomes 0.37f.
                    LinearProgressIndicator(
                        progress = { downloadProgress.toFloat() / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    isCancelled = true
                    isDownloading = false
                    UpdateManager.cleanOldUpdates(context)
                    onDismiss()
                }) {
                    Text("Cancel")
                }
            }
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update Available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("A new version of OpenView is available.")
            }
        },
        confirmButton = {
            Button(onClick = {
                // Check if we can install from unknown sources
                if (!UpdateManager.canInstallPackages(context)) {
                    // The click stops here, so the user has to tap "Update Now" again after
                    // granting the permission.
                    showUnknownSourcesDialog = true
                    return@Button
                }
                isDownloading = true
                isCancelled = false
                downloadProgress = 0
                coroutineScope.launch {
                    // This runs in the scope from rememberCoroutineScope, which is cancelled when
                    // this dialog leaves composition.
                    val result = UpdateManager.downloadAndVerifyApk(
                        context = context,
                        info = info,
                        onProgress = { downloadProgress = it },
                        isCancelled = { isCancelled }
                    )
                    // Cleared before the result is handled, so a set error shows the failure
                    // dialog instead of the progress dialog.
                    isDownloading = false
                    when (result) {
                        is DownloadResult.Success -> {
                            val intentSuccess = UpdateManager.launchInstaller(context, result.apkFile)
                            // When the installer can't be opened, the dialog stays and shows an
                            // error instead of closing.
                            if (!intentSuccess) downloadError = "Could not open installer"
                            else onDismiss()
                        }
                        is DownloadResult.Error -> {
                            downloadError = result.message
                        }
                        DownloadResult.Cancelled -> {
                            onDismiss()
                        }
                    }
                }
            }) {
                Text("Update Now")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Later")
            }
        }
    )
}
