/*
 * Offers an available update in a Compose dialog, then downloads it, checks its size and SHA-256
 * hash, and opens the system installer. UpdateDialog holds the flow's state in remembered Compose
 * values and calls into UpdateManager, which does the network and file work on the IO dispatcher.
 * The release check yields an UpdateInfo, which the dialog passes to downloadAndVerifyApk. That
 * method writes into cache/updates/, and launchInstaller shares the result through the
 * FileProvider. The install permission is checked before a download starts, and the installer is
 * launched only after a successful verification.
 */
package io.github.dallevio.openview.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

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
import androidx.core.content.FileProvider

import io.github.dallevio.openview.BuildConfig
import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Shows one dialog per composition, chosen in this order: the unknown-sources explainer, then the
 * error, then the progress, then the offer. Each branch returns early so the later ones are not
 * composed.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving it cancels a running download. That
    // cancellation reaches the CancellationException branch of downloadAndVerifyApk, which deletes
    // the partial file.
    val coroutineScope = rememberCoroutineScope()
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    var downloadError by remember { mutableStateOf<String?>(null) }
    // The download loop reads this through a lambda before every buffer read, so setting it to
    // true stops the loop at its next check rather than at once.
    var isCancelled by remember { mutableStateOf(false) }
    var showUnknownSourcesDialog by remember { mutableStateOf(false) }

    // Show "Allow installs from this source" explainer dialog
    if (showUnknownSourcesDialog) {
        // Confirming closes the explainer before the settings page opens. Nothing resumes the
        // download on return, so the user has to tap Update Now again.
        AlertDialog(
            onDismissRequest = { showUnknownSourcesDialog = false },
            title = { Text("Allow Installation") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.spaceSmall)) {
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
        return
    }

    // The state is copied into a local val so it can be smart-cast to a non-null String for Text,
    // which a delegated var does not allow.
    val error = downloadError
    if (error != null) {
        // Both dismissing and OK clear the error and close the whole update flow, not just this
        // dialog.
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

    // The no-op onDismissRequest keeps back presses and outside taps from hiding the download.
    // Only the Cancel button ends it; it sets the flag, deletes the cached APKs and closes the
    // dialog.
    if (isDownloading) {
        AlertDialog(
            onDismissRequest = { /* block dismiss during download */ },
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(Dimens.iconSizeSmall),
                        strokeWidth = Dimens.strokeSmall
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
                    // Progress reaches 100 as soon as all bytes have arrived but before the hash
                    // check has finished, so the label switches to verifying. For example, 42
                    // shows the downloading text with 42.
                    if (downloadProgress < 100) {
                        Text(stringResource(R.string.update_status_downloading, downloadProgress))
                    } else {
                        Text(stringResource(R.string.update_status_verifying))
                    }
                    // The 0-100 value is scaled to the 0f-1f range the indicator expects; 37
                    // becomes 0.37f.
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

    // The initial offer, shown when no download, error or explainer is active.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update Available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.spaceSmall)) {
                Text("A new version of OpenView is available.")
            }
        },
        confirmButton = {
            Button(onClick = {
                // Check if we can install from unknown sources
                if (!UpdateManager.canInstallPackages(context)) {
                    // Showing the explainer and returning from the lambda means no download starts
                    // without the install permission.
                    showUnknownSourcesDialog = true
                    return@Button
                }
                isDownloading = true
                isCancelled = false
                downloadProgress = 0
                coroutineScope.launch {
                    // Suspends while the work runs on IO. onProgress is invoked on the main
                    // thread, so it can write Compose state directly.
                    val result = UpdateManager.downloadAndVerifyApk(
                        context = context,
                        info = info,
                        onProgress = { downloadProgress = it },
                        isCancelled = { isCancelled }
                    )
                    // Cleared before the result is handled, so the progress dialog disappears
                    // whatever the outcome.
                    isDownloading = false
                    when (result) {
                        is DownloadResult.Success -> {
                            val intentSuccess = UpdateManager.launchInstaller(context, result.apkFile)
                            // If the installer cannot start, the APK has been verified but the
                            // error dialog is shown instead of closing.
                            if (!intentSuccess) downloadError = "Could not open installer"
                            else onDismiss()
                        }
                        is DownloadResult.Error -> {
                            downloadError = result.message
                        }
                        // A cancelled download closes quietly without showing an error.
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

/**
 * Checks the release host for a newer version, downloads and verifies its APK in the cache's
 * `updates/` folder (the folder file_paths.xml shares) and hands it to the system installer.
 */
object UpdateManager {
    /** Read at call time, so a run can point the check at another host, e.g. 127.0.0.1. */
    private const val RELEASE_HOST_PROPERTY = "openview.releaseHost"
    /**
     * LATEST_RELEASE_PATH is appended to this host, or to whatever host the system property
     * supplies.
     */
    private const val DEFAULT_RELEASE_HOST = "https://api.github.com"
    private const val LATEST_RELEASE_PATH = "/repos/dallevio/openview/releases/latest"
    private const val UPDATES_DIR = "updates"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s of silence allowed between
     * reads.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 30_000
    /**
     * 64 KiB (65,536 bytes) per read. A 10 MiB APK needs at least 160 reads, each followed by one
     * cancellation check.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Deletes the APKs left in `cache/updates/` by earlier downloads.
     */
    fun cleanOldUpdates(context: Context) {
        // listFiles gives null when the folder is missing or cannot be listed, and then nothing is
        // deleted. Subfolders and non-APK files are kept, and the result of each delete is
        // ignored.
        File(context.cacheDir, UPDATES_DIR).listFiles()?.forEach { file ->
            if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) file.delete()
        }
    }

    /**
     * The version the system has installed; BuildConfig.VERSION_NAME when the lookup fails.
     */
    fun getInstalledVersionName(context: Context): String {
        return try {
            // Falls back to the build constant both when versionName is null and when the lookup
            // throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                ?: BuildConfig.VERSION_NAME
        } catch (e: Exception) {
            BuildConfig.VERSION_NAME
        }
    }

    /**
     * Fetches the latest release and compares its tag with [currentVersion]. Takes no Context, so
     * the error messages are plain English; callers show them as given.
     */
    suspend fun checkForUpdates(currentVersion: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        val host = System.getProperty(RELEASE_HOST_PROPERTY, DEFAULT_RELEASE_HOST).trimEnd('/')
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(host + LATEST_RELEASE_PATH).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/vnd.github+json")
            }
            // Reading responseCode sends the request. Any status but 200, such as 403 or 404,
            // becomes an Error that carries the code.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                return@withContext UpdateCheckResult.Error("Update check failed (HTTP $code)")
            }
            // The whole body is read into memory. A missing tag_name, assets or size field throws
            // JSONException, which the generic handler turns into the release-information error.
            val release = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // "v2.1.0" becomes "2.1.0" for display in UpdateInfo. compareVersions strips the
            // prefix again on its own.
            val latestVersion = release.getString("tag_name").removePrefix("v").removePrefix("V")
            val assets = release.getJSONArray("assets")
            // The first asset named *.apk is the one offered; other assets are ignored.
            val apk = (0 until assets.length())
                .map { assets.getJSONObject(it) }
                .firstOrNull { it.getString("name").endsWith(".apk", ignoreCase = true) }
                ?: return@withContext UpdateCheckResult.Error("No APK found in the latest release")

            // Only a strictly newer tag counts, so an equal or older release gives UpToDate.
            if (compareVersions(latestVersion, currentVersion) > 0) {
                UpdateCheckResult.UpdateAvailable(
                    UpdateInfo(
                        versionName = latestVersion,
                        downloadUrl = apk.getString("browser_download_url"),
                        // "sha256:<hex>"; a missing digest leaves it empty, so verification fails.
                        expectedSha256 = apk.optString("digest", "").removePrefix("sha256:"),
                        sizeBytes = apk.getLong("size"),
                        releaseNotes = release.optString("body", ""),
                    )
                )
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: IOException) {
            // Listed before the generic handler because IOException is more specific, covering
            // cases like an unknown host or a timeout. A null message falls back to the
            // exception's class name.
            UpdateCheckResult.Error("Could not reach the update server: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            UpdateCheckResult.Error("Could not read the release information: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Runs on every path, including the early returns from inside the try.
            connection?.disconnect()
        }
    }

    /**
     * Compares part by part as numbers after dropping a leading "v" and anything after '-', so
     * "1.0.10" > "1.0.9" and "1.1" == "1.1.0". A part that is not a number counts as 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        // "v2.0-beta" becomes [2, 0] and "1.x" becomes [1, 0].
        fun parts(version: String): List<Int> = version.trim()
            .removePrefix("v").removePrefix("V")
            .substringBefore('-')
            .split('.')
            .map { it.toIntOrNull() ?: 0 }
        val left = parts(a)
        val right = parts(b)
        // The shorter list is padded with zeros, and the first differing part decides the result.
        // "2.0" against "1.9.9" is settled at index 0 with 2 > 1, and the sign of compareTo is
        // returned.
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    fun canInstallPackages(context: Context): Boolean {
        // Before API 26 there is no per-app install permission to query, so true is returned
        // without a check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Opens the "Install unknown apps" page for this app.
     */
    fun getManageUnknownAppSourcesIntent(context: Context): Intent {
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists from API 26. The dialog only asks for it when
        // canInstallPackages is false, which happens only on those versions.
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
    }

    /**
     * Streams the APK to `cache/updates/`, hashing it as it is written. Progress (0-100) is
     * reported on the main thread whenever the percent changes; 100 means the bytes are in.
     * A cancelled or failed download leaves no file behind.
     */
    suspend fun downloadAndVerifyApk(
        context: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit,
        isCancelled: () -> Boolean
    ): DownloadResult = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, UPDATES_DIR)
        // Any character outside letters, digits, '.', '_' and '-' becomes '_', so "1.2 beta/2"
        // gives update-1.2_beta_2.apk inside the folder. Downloading the same version again
        // overwrites that file.
        val safeName = info.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val apkFile = File(dir, "update-$safeName.apk")
        var connection: HttpURLConnection? = null
        try {
            // The result is ignored; if the folder cannot be made, opening the output stream
            // throws IOException and the network error is returned.
            dir.mkdirs()
            connection = (URL(info.downloadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext DownloadResult.Error(context.getString(R.string.update_error_download_failed))
            }
            // The release's advertised size is preferred. The fallback Content-Length is -1 when
            // unknown, and then only the final 100 is reported.
            val total = if (info.sizeBytes > 0) info.sizeBytes else connection.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            // Starting at -1 makes the first computed percent, even 0, count as a change.
            var lastPercent = -1
            connection.inputStream.use { input ->
                apkFile.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // The stream is closed before deleting so the file handle is released. A
                        // blocking read can still delay the check by up to the read timeout.
                        if (isCancelled()) {
                            output.close()
                            apkFile.delete()
                            return@withContext DownloadResult.Cancelled
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        received += read
                        if (total > 0) {
                            // The multiplication is done in Long to avoid Int overflow: 3,000,000
                            // of 12,000,000 bytes gives 25. coerceIn caps the value at 100 if more
                            // bytes arrive than expected.
                            val percent = (received * 100 / total).toInt().coerceIn(0, 100)
                            // Posting only changes limits the switches to the main thread to at
                            // most 101.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                withContext(Dispatchers.Main) { onProgress(percent) }
                            }
                        }
                    }
                }
            }
            // Makes sure the UI reaches the verifying state when the total was unknown or never
            // reached exactly.
            if (lastPercent != 100) withContext(Dispatchers.Main) { onProgress(100) }

            // Two lower-case hex digits per byte give 64 characters, and the comparison below
            // ignores case.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // Both the byte count and the hash must match the release data, otherwise the file is
            // deleted.
            if (received != info.sizeBytes || !actualSha256.equals(info.expectedSha256, ignoreCase = true)) {
                apkFile.delete()
                return@withContext DownloadResult.Error(context.getString(R.string.update_error_digest_mismatch))
            }
            // The file stays in the cache until cleanOldUpdates removes it.
            DownloadResult.Success(apkFile)
        } catch (e: CancellationException) {
            // The calling scope went away (e.g. the dialog left composition): clean up, keep cancelling.
            apkFile.delete()
            throw e
        } catch (e: IOException) {
            // Connection, read and timeout failures all map to the network message.
            apkFile.delete()
            DownloadResult.Error(context.getString(R.string.update_error_network))
        } catch (e: Exception) {
            apkFile.delete()
            DownloadResult.Error(context.getString(R.string.update_error_download_failed))
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Hands the APK to the system installer through the app's FileProvider. False when no
     * activity could be started.
     */
    fun launchInstaller(context: Context, apkFile: File): Boolean {
        return try {
            // The authority is the package name plus ".fileprovider". A file outside the
            // provider's shared paths throws here, and the method returns false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // An exception such as ActivityNotFoundException, when no installer handles the
            // intent, is caught below and returns false.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
