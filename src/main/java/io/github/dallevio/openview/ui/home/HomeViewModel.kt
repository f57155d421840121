/*
 * Backs the home screen by merging recent-file records from the database with documents found by
 * scanning device storage into one HomeUiState stream. The repository's recent files and four
 * MutableStateFlows (tab, scanned documents, scanning flag, permission flag) feed a single
 * combine. That combine maps records to display items and filters both lists by the chosen tab.
 * Permission checks decide when a scan starts: at construction, on refresh and on an explicit
 * grant. Scans and deletions run in viewModelScope, so they end with the ViewModel.
 */
package io.github.dallevio.openview.ui.home

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.format.DateUtils
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.dallevio.openview.core.FileUtils
import io.github.dallevio.openview.data.files.DeviceDocument
import io.github.dallevio.openview.data.files.DeviceDocumentScanner
import io.github.dallevio.openview.data.recent.AppDatabase
import io.github.dallevio.openview.data.recent.RecentFile
import io.github.dallevio.openview.data.recent.RecentFileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: RecentFileRepository

    private val _selectedTab = MutableStateFlow(HomeTab.ALL)
    private val _deviceDocuments = MutableStateFlow<List<DeviceDocument>>(emptyList())
    private val _isScanning = MutableStateFlow(false)
    /**
     * Seeded by a permission check during construction; getApplication already works here because
     * the superclass constructor has run.
     */
    private val _hasStoragePermission = MutableStateFlow(checkStoragePermission())

    init {
        val db = AppDatabase.getDatabase(application)
        repository = RecentFileRepository(db.recentFileDao())
        
        // Scan automatically only when access already exists; otherwise scanning waits for
        // checkAndRefreshPermission or updatePermissionStatus.
        if (_hasStoragePermission.value) {
            scanDeviceDocuments()
        }
    }
    fun checkStoragePermission(): Boolean {
        val context = getApplication<Application>()
        // On Android 11 (R) and later, storage access means the all-files grant; older versions
        // check the READ_EXTERNAL_STORAGE runtime permission instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun checkAndRefreshPermission() {
        val hasPermission = checkStoragePermission()
        _hasStoragePermission.value = hasPermission
        // Starts a scan only when access is present, nothing has been found yet and no scan is
        // running, so repeated calls don't launch overlapping scans.
        if (hasPermission && _deviceDocuments.value.isEmpty() && !_isScanning.value) {
            scanDeviceDocuments()
        }
    }

    fun updatePermissionStatus(granted: Boolean) {
        _hasStoragePermission.value = granted
        if (granted) {
            // Unlike checkAndRefreshPermission, this scans on every grant, even when documents are
            // already loaded or a scan is in progress.
            scanDeviceDocuments()
        }
    }

    fun scanDeviceDocuments() {
        viewModelScope.launch {
            _isScanning.value = true
            try {
                val scanned = DeviceDocumentScanner.scanDocuments(getApplication())
                // On an exception the previous list is kept and the error only logged; finally
                // clears the scanning flag on both paths.
                _deviceDocuments.value = scanned
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error scanning documents: ${e.message}", e)
            } finally {
                _isScanning.value = false
            }
        }
    }

    /**
     * Must stay below init: property initializers run in declaration order and this one reads
     * repository. Subscribers see isLoading = true until the first combined value, and upstream
     * collection stops 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<HomeUiState> = combine(
        repository.allRecentFiles,
        _selectedTab,
        _deviceDocuments,
        _isScanning,
        _hasStoragePermission
    ) { recentFiles, selectedTab, deviceDocs, isScanning, hasPermission ->
        // Map recent files entities to display-ready items
        val items = recentFiles.map { it.toItem() }

        // Filter recent files into categories based on selected tab
        val filtered = when (selectedTab) {
            // ALL keeps every item; each other tab keeps only items whose mapped tab equals the
            // selection.
            HomeTab.ALL -> items
            HomeTab.PDF -> items.filter { it.tab == HomeTab.PDF }
            HomeTab.WORD -> items.filter { it.tab == HomeTab.WORD }
            HomeTab.TEXT -> items.filter { it.tab == HomeTab.TEXT }
            HomeTab.CODE -> items.filter { it.tab == HomeTab.CODE }
        }

        // Filter device documents based on selected tab
        val filteredDeviceDocs = when (selectedTab) {
            HomeTab.ALL -> deviceDocs
            HomeTab.PDF -> deviceDocs.filter { it.tab == HomeTab.PDF }
            HomeTab.WORD -> deviceDocs.filter { it.tab == HomeTab.WORD }
            HomeTab.TEXT -> deviceDocs.filter { it.tab == HomeTab.TEXT }
            HomeTab.CODE -> deviceDocs.filter { it.tab == HomeTab.CODE }
        }

        // The unfiltered lists travel alongside the filtered ones, so the screen can show totals
        // whatever tab is chosen.
        HomeUiState(
            selectedTab = selectedTab,
            allFiles = items,
            filteredFiles = filtered,
            deviceDocuments = deviceDocs,
            filteredDeviceDocuments = filteredDeviceDocs,
            isScanningDocuments = isScanning,
            hasStoragePermission = hasPermission,
            isLoading = false
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = HomeUiState(isLoading = true)
    )

    /** Switch the selected category tab. */
    fun selectTab(tab: HomeTab) {
        _selectedTab.value = tab
    }

    /**
     * Remove a file from the recent files list by ID.
     * This does NOT delete the actual file on disk — only the DB record.
     */
    fun removeRecent(id: Long) {
        viewModelScope.launch {
            repository.deleteById(id)
        }
    }

    // ── Private Mapping Helpers ─────────────────────────────────────────────────

    private fun RecentFile.toItem(): RecentFileItem {
        val extLower = extension.lowercase()
        // Matching is case-insensitive, since the extension is lowercased first, and unknown
        // extensions fall back to TEXT. For example "PDF" maps to PDF and "yaml" maps to TEXT.
        val tab = when (extLower) {
            "pdf" -> HomeTab.PDF
            "doc", "docx", "rtf", "odt" -> HomeTab.WORD
            "txt", "md", "log", "csv" -> HomeTab.TEXT
            "java", "kt", "kts", "xml", "json", "js", "ts", "html", "css",
            "py", "c", "cpp", "h", "hpp", "sql", "sh" -> HomeTab.CODE
            else -> HomeTab.TEXT
        }
        val displayType = when (tab) {
            HomeTab.PDF -> "PDF"
            HomeTab.WORD -> "Word"
            HomeTab.TEXT -> "Text"
            HomeTab.CODE -> "Code"
            HomeTab.ALL -> extLower.uppercase()
        }
        // Time is shown relative to now at minute resolution, abbreviated. It is computed while
        // mapping, so it only updates when the combine re-emits.
        val relativeTime = DateUtils.getRelativeTimeSpanString(
            lastOpenedAt,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
        val sizeFormatted = FileUtils.formatFileSize(size)
        // The subtitle joins type, size and relative time with bullets, giving for example "PDF •
        // <size> • <time>".
        return RecentFileItem(
            id = id,
            fileName = displayName,
            fileUri = uriString,
            extension = extLower,
            formattedSize = sizeFormatted,
            subtitle = "$displayType • $sizeFormatted • $relativeTime",
            tab = tab
        )
    }
}
