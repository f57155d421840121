/*
 * Finds documents in the public Download and Documents folders and turns each one into a
 * DeviceDocument. scanDocuments walks each folder's top level and one level of subfolders. It
 * keeps only files whose extension is in the supported set and skips any file whose canonical path
 * it has already seen. createDeviceDocument then fills in the display fields, and
 * mapExtensionToTab picks the home tab. The result is sorted newest first.
 */
package io.github.dallevio.openview.data.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.format.DateUtils
import android.util.Log
import io.github.dallevio.openview.core.FileUtils
import io.github.dallevio.openview.ui.home.HomeTab
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceDocumentScanner {
    private const val TAG = "DeviceDocumentScanner"
    
    /**
     * Scanning lowercases extensions before this check, and files whose extension is not listed
     * are never reported.
     */
    private val SUPPORTED_DOCUMENT_EXTENSIONS = setOf(
        "pdf", "doc", "docx", "rtf", "odt",
        "txt", "md", "csv", "log", "tsv",
        "py", "kt", "kts", "java", "cpp", "c", "h", "hpp",
        "js", "ts", "html", "css", "json", "xml", "sh", "sql"
    )

    /**
     * Runs on the IO dispatcher because listing and reading file metadata blocks. If neither
     * folder is readable, it returns an empty list.
     */
    suspend fun scanDocuments(context: Context? = null): List<DeviceDocument> = withContext(Dispatchers.IO) {
        val documents = mutableListOf<DeviceDocument>()
        // Prevents one file from being listed twice when it is reached by two routes that resolve
        // to the same canonical path.
        val seenPaths = mutableSetOf<String>()
        // The label becomes folderName for every match inside that folder, including files found
        // in its subfolders.
        val directories = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) to "Download",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) to "Documents"
        )

        for ((dir, folderName) in directories) {
            // A missing or unreadable folder is skipped without failing the scan.
            if (dir != null && dir.exists() && dir.isDirectory && dir.canRead()) {
                // listFiles returns null on an I/O error, and that folder then contributes
                // nothing.
                dir.listFiles()?.forEach { file ->
                    if (!file.name.startsWith(".")) {
                        if (file.isFile) {
                            // This is the text after the last dot, so "Report.PDF" becomes "pdf".
                            // A name with no dot gives an empty extension, which never matches the
                            // set.
                            val ext = file.extension.lowercase()
                            if (ext in SUPPORTED_DOCUMENT_EXTENSIONS) {
                                // canonicalPath can throw. Falling back to the absolute path still
                                // lists the file, though its duplicate check is weaker.
                                val canonPath = try {
                                    file.canonicalPath
                                } catch (e: Exception) {
                                    file.absolutePath
                                }
                                // add returns false for a path already present, so only the first
                                // occurrence is kept. Because Download is scanned first, a shared
                                // file keeps the "Download" label.
                                if (seenPaths.add(canonPath)) {
                                    documents.add(createDeviceDocument(file, folderName, ext))
                                }
                            }
                        } else if (file.isDirectory && file.canRead()) {
                            // Scan one level deeper
                            file.listFiles()?.forEach { subFile ->
                                if (subFile.isFile && !subFile.name.startsWith(".")) {
                                    val ext = subFile.extension.lowercase()
                                    if (ext in SUPPORTED_DOCUMENT_EXTENSIONS) {
                                        val canonPath = try {
                                            subFile.canonicalPath
                                        } catch (e: Exception) {
                                            subFile.absolutePath
                                        }
                                        if (seenPaths.add(canonPath)) {
                                            documents.add(createDeviceDocument(subFile, folderName, ext))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sort by most recently modified first
        if (documents.size > 1) {
            // The sort is stable, so documents with equal timestamps keep their scan order.
            documents.sortByDescending { it.lastModified }
        }

        Log.d(TAG, "Scanned ${documents.size} documents from Download and Documents folders")
        return@withContext documents
    }

    /**
     * Matching ignores case, and any unknown extension falls back to TEXT.
     */
    fun mapExtensionToTab(ext: String): HomeTab {
        return when (ext.lowercase()) {
            "pdf" -> HomeTab.PDF
            "doc", "docx", "rtf", "odt" -> HomeTab.WORD
            "txt", "md", "csv", "log", "tsv" -> HomeTab.TEXT
            "py", "kt", "kts", "java", "cpp", "c", "h", "hpp", "js", "ts", "html", "css", "json", "xml", "sh", "sql" -> HomeTab.CODE
            else -> HomeTab.TEXT
        }
    }

    private fun createDeviceDocument(file: File, folderName: String, ext: String): DeviceDocument {
        // File.length and lastModified both return 0 when the file cannot be read or has
        // disappeared.
        val sizeBytes = file.length()
        val lastModified = file.lastModified()
        // This text is relative to the moment of the scan, at minute resolution, so it grows stale
        // until the next scan.
        val lastModifiedFormatted = DateUtils.getRelativeTimeSpanString(
            lastModified,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()

        return DeviceDocument(
            id = "doc_" + file.absolutePath.hashCode().toString(),
            name = file.name,
            uri = Uri.fromFile(file),
            extension = ext,
            sizeBytes = sizeBytes,
            formattedSize = FileUtils.formatFileSize(sizeBytes),
            folderName = folderName,
            lastModified = lastModified,
            lastModifiedFormatted = lastModifiedFormatted,
            tab = mapExtensionToTab(ext)
        )
    }
}
