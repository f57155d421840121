/*
 * Immutable snapshot of the home screen, holding the selected tab, file and device-document lists,
 * and flags, all defaulting to empty or false.
 */
package io.github.dallevio.openview.ui.home

import io.github.dallevio.openview.data.files.DeviceDocument

/**
 * Full and filtered lists are stored side by side as separate fields, so an update through copy()
 * must set each one it changes.
 */
data class HomeUiState(
    val selectedTab: HomeTab = HomeTab.ALL,
    val allFiles: List<RecentFileItem> = emptyList(),
    val filteredFiles: List<RecentFileItem> = emptyList(),
    val deviceDocuments: List<DeviceDocument> = emptyList(),
    val filteredDeviceDocuments: List<DeviceDocument> = emptyList(),
    val isScanningDocuments: Boolean = false,
    val hasStoragePermission: Boolean = false,
    val isLoading: Boolean = false
)
