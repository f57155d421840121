/*
 * Opens a content URI received from outside the app and reports progress through a single state
 * flow. Each openUri call sets Loading, tries to keep read access, reads the name, size and MIME
 * type on the IO dispatcher, asks FileRouter for the file type, records the file in the
 * recent-files database, and finishes in Ready or Error. All calls share one scope and one flow,
 * and nothing cancels an earlier call, so whichever call finishes last sets the final state. reset
 * only puts the flow back to Idle.
 */
package io.github.dallevio.openview.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import io.github.dallevio.openview.data.recent.AppDatabase
import io.github.dallevio.openview.data.recent.RecentFile
import io.github.dallevio.openview.data.recent.RecentFileRepository
import io.github.dallevio.openview.viewers.router.FileRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton coordinator to manage opening external files.
 * Takes persistable URI permissions, reads metadata and emits the session state.
 */
object OpenFileSession {
    private const val TAG = "FileOpen"

    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope, so later openUri
     * calls can still run; the main dispatcher means every state write happens on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _sessionState = MutableStateFlow<OpenFileSessionState>(OpenFileSessionState.Idle)
    /**
     * Read-only view for observers; only this object writes to _sessionState.
     */
    val sessionState: StateFlow<OpenFileSessionState> = _sessionState.asStateFlow()

    /**
     * Entry point to process external Content URIs.
     */
    fun openUri(context: Context, uri: Uri) {
        scope.launch {
            // Set before any I/O so observers can show progress at once; any earlier Ready or
            // Error is replaced.
            _sessionState.value = OpenFileSessionState.Loading

            val scheme = uri.scheme
            val authority = uri.authority
            Log.d(TAG, "FileOpen: URI received: uri=$uri, scheme=$scheme, authority=$authority")

            // 1. Attempt to take persistent read permission (SecurityException failures are only logged)
            try {
                // A persisted grant keeps read access to this URI after the app restarts; failing
                // to get one never stops the open.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                Log.d(TAG, "FileOpen: takePersistableUriPermission result: success")
            } catch (e: SecurityException) {
                // Not all provider URIs support persistent access
                Log.d(TAG, "FileOpen: takePersistableUriPermission result: fail (${e.javaClass.name}: ${e.message})")
            } catch (e: Exception) {
                // Other exceptions are logged at error level, but the steps below still run.
                Log.e(TAG, "FileOpen: takePersistableUriPermission result: error (${e.javaClass.name}: ${e.message})", e)
            }

            // 2. Resolve display names and sizes on a background thread (IO)
            val result = withContext(Dispatchers.IO) {
                // Any exception thrown from metadata reading or type detection becomes
                // Result.failure, which ends in the Error state.
                try {
                    // Sentinel checked below; it stays the final name if neither the cursor nor
                    // the path supplies one.
                    var displayName = "unknown_file"
                    // -1 marks an unknown size and is saved as is; FileUtils.formatFileSize would
                    // show it as "0 B".
                    var fileSize = -1L

                    // Query metadata from Content Resolver
                    context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // getColumnIndex returns -1 when the provider leaves out the column.
                            if (nameIndex != -1) {
                                val name = cursor.getString(nameIndex)
                                if (!name.isNullOrBlank()) {
                                    displayName = name
                                }
                            }
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // The null check keeps -1 when the provider reports no size.
                            if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                                fileSize = cursor.getLong(sizeIndex)
                            }
                        }
                    }

                    // Fallback from last path if Cursor resolver was empty
                    if (displayName == "unknown_file") {
                        // For example, a last segment of "Download/report.pdf" gives the name
                        // "report.pdf".
                        val path = uri.lastPathSegment
                        if (!path.isNullOrBlank()) {
                            displayName = path.substringAfterLast('/')
                        }
                    }

                    // May be null; it is passed to the router unchanged.
                    val mimeType = context.contentResolver.getType(uri)
                    Log.d(TAG, "Metadata read: name=$displayName, size=$fileSize, mime=$mimeType")

                    // 3. Detect file type using the router
                    val (detectedType, method) = FileRouter.detectTypeWithMethod(
                        context,
                        uri,
                        displayName,
                        mimeType
                    )
                    Log.d(TAG, "FileOpen: router result: $detectedType via method=$method")

                    // 4. Save details into the Room database, keeping the existing id and position
                    try {
                        // The database step has its own try, so a storage failure is only logged
                        // and the file still opens.
                        val dao = AppDatabase.getDatabase(context).recentFileDao()
                        val repository = RecentFileRepository(dao)
                        val uriString = uri.toString()
                        // Looking up by URI string reuses the existing id and saved position, so
                        // reopening keeps the reading position; a URI not seen before gets id 0
                        // and position 0.
                        val existing = repository.getFileByUri(uriString)
                        // The extension has no dot and keeps its case: "Report.PDF" gives "PDF",
                        // and a name without a dot gives "".
                        val extension = displayName.substringAfterLast('.', "")
                        val recentFile = RecentFile(
                            id = existing?.id ?: 0,
                            displayName = displayName,
                            uriString = uriString,
                            extension = extension,
                            size = fileSize,
                            lastOpenedAt = System.currentTimeMillis(),
                            lastPageOrScrollPosition = existing?.lastPageOrScrollPosition ?: 0
                        )
                        repository.saveRecentFile(recentFile)
                        Log.d(TAG, "Recent file saved to Room: $displayName")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to save recent file to Room", e)
                    }

                    Result.success(
                        OpenedFileInfo(
                            uri = uri,
                            displayName = displayName,
                            sizeBytes = fileSize,
                            mimeType = mimeType,
                            fileType = detectedType
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failure reading URI metadata: ${e.message}", e)
                    Result.failure(e)
                }
            }

            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked first.
                val info = result.getOrThrow()
                Log.d(TAG, "Viewer started for type: ${info.fileType}")
                _sessionState.value = OpenFileSessionState.Ready(info)
                Log.d(TAG, "File open pipeline success for: ${info.displayName}")
            }
            result.onFailure { error ->
                val errorMessage = error.localizedMessage ?: "Failed to open file."
                Log.e(TAG, "File open pipeline failure: $errorMessage", error)
                _sessionState.value = OpenFileSessionState.Error(errorMessage)
            }
        }
    }

    /**
     * Clears current state.
     */
    fun reset() {
        // A running openUri is not cancelled, so a later Ready or Error from it will overwrite
        // this Idle.
        _sessionState.value = OpenFileSessionState.Idle
    }
}
