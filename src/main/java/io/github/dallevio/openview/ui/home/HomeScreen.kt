/*
 * Draws the home screen from HomeViewModel's uiState. The selected tab picks the section title and
 * the empty-state texts, and the recent files and scanned device documents fill a lazy list under
 * a tab row. A file chosen from the system picker, the recent list or the scanned list goes to
 * OpenFileSession.openUri with the current context. On Android 11 and above, storage access sends
 * the user to system settings and reads the result back on the next resume; below that, a runtime
 * permission request reports the grant straight to the view model. DeviceDocumentCard draws one
 * scanned document row.
 */
package io.github.dallevio.openview.ui.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.files.DeviceDocument
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.components.FileRowCard
import io.github.dallevio.openview.ui.components.FileTypeTile

/**
 * Start screen: category tabs, the open-file button, recent files and the documents found in
 * Download and Documents. Files open through [OpenFileSession]; the nav graph routes to a viewer
 * once the session is ready.
 */
@Composable
fun HomeScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToAbout: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes recompose this function only while the screen is visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The effect below is keyed on this owner, so it restarts with a fresh observer if the owner
    // changes.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Storage access is granted in system settings, outside this screen, so it is checked again
    // each time the screen resumes. Adding the observer to a resumed owner also delivers ON_RESUME.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.checkAndRefreshPermission()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult, and this call supplies
        // it. Compose runs its disposal when the key changes or the screen leaves composition.
        HomeScreenObserverDisposable(lifecycleOwner, observer)
    }

    // A cancelled picker returns null, which leaves the session untouched.
    val openDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Only a non-null uri reaches the session. Recent files and scanned documents below
            // use the same call, so all three sources share one opening path.
            OpenFileSession.openUri(context, uri)
        }
    }
    // Used only below Android 11, where READ_EXTERNAL_STORAGE still grants access.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.updatePermissionStatus(granted)
    }
    // Branches on the running SDK rather than on any earlier result, so the user can tap it again
    // after a denial. For example, on API 30 it opens settings, and on API 29 it shows the runtime
    // dialog.
    val requestStorageAccess: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The per-app page is missing on some devices; the general all-files list is the
            // fallback. The result is picked up by the ON_RESUME check above.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        // The package: uri names this app's own entry, so the user lands directly
                        // on its toggle instead of a list of apps.
                        data = Uri.parse("package:${context.packageName}")
                    }
                )
            } catch (e: ActivityNotFoundException) {
                // The general list takes no data uri, so the user has to find this app in it.
                context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            // The grant or denial comes back through the storagePermissionLauncher callback above,
            // which writes it to the view model.
            storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // The lists and tab are read from uiState as given; the screen applies no filtering of its
    // own.
    val selectedTab = uiState.selectedTab
    val recentFiles = uiState.filteredFiles
    val deviceDocuments = uiState.filteredDeviceDocuments
    // An exhaustive when over HomeTab with no else. Adding a tab breaks compilation until this
    // mapping, the empty-state pair below and the tab labels each get a case.
    val sectionTitleRes = when (selectedTab) {
        HomeTab.ALL -> R.string.home_title_all
        HomeTab.PDF -> R.string.home_title_pdf
        HomeTab.WORD -> R.string.home_title_word
        HomeTab.TEXT -> R.string.home_title_text
        HomeTab.CODE -> R.string.home_title_code
    }
    // Each branch yields a Pair that is destructured into title and description. For example, PDF
    // gives empty_pdf_title and empty_pdf_desc.
    val (emptyTitleRes, emptyDescRes) = when (selectedTab) {
        HomeTab.ALL -> R.string.empty_all_title to R.string.empty_all_desc
        HomeTab.PDF -> R.string.empty_pdf_title to R.string.empty_pdf_desc
        HomeTab.WORD -> R.string.empty_word_title to R.string.empty_word_desc
        HomeTab.TEXT -> R.string.empty_text_title to R.string.empty_text_desc
        HomeTab.CODE -> R.string.empty_code_title to R.string.empty_code_desc
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.weight(1f),
                )
                // Navigation is left to the caller's callbacks; this screen only invokes them.
                IconButton(onClick = onNavigateToSettings, content = ComposableSingletons.settingsIcon)
                IconButton(onClick = onNavigateToAbout, content = ComposableSingletons.infoIcon)
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tabs are laid out in HomeTab declaration order, so the ordinal is the tab index.
            TabRow(
                selectedTabIndex = selectedTab.ordinal,
                modifier = Modifier.widthIn(max = Dimens.maxContentWidth),
                containerColor = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.primary,
            ) {
                // A click only asks the view model to select the tab. The highlight moves once
                // uiState emits the new selectedTab.
                HomeTab.entries.forEach { tab ->
                    val labelRes = when (tab) {
                        HomeTab.ALL -> R.string.tab_all
                        HomeTab.PDF -> R.string.tab_pdf
                        HomeTab.WORD -> R.string.tab_word
                        HomeTab.TEXT -> R.string.tab_text
                        HomeTab.CODE -> R.string.tab_code
                    }
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { viewModel.selectTab(tab) },
                        text = {
                            Text(
                                text = stringResource(labelRes),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        selectedContentColor = MaterialTheme.colorScheme.primary,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The width cap comes before fillMaxSize, so on wide screens the list keeps the
            // capped width and the column centers it.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = Dimens.maxContentWidth)
                    .fillMaxSize(),
                contentPadding = PaddingValues(Dimens.spaceMedium),
                verticalArrangement = Arrangement.spacedBy(Dimens.spaceMedium),
            ) {
                // The list order is title, open button, recent section, empty message, permission
                // card, scanning card, then device documents. The conditions below decide which of
                // them appear.
                item {
                    Text(
                        text = stringResource(sectionTitleRes),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }

                item {
                    Button(
                        onClick = { openDocumentLauncher.launch(arrayOf("*/*")) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(Dimens.minTouchTarget),
                        shape = RoundedCornerShape(Dimens.cornerMedium),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                        content = ComposableSingletons.openFileButtonContent,
                    )
                }

                // The header and its rows are added under one check, so the header never stands
                // over an empty section.
                if (recentFiles.isNotEmpty()) {
                    item(content = ComposableSingletons.recentFilesHeader)
                    // Each key is built from an item's id, so the lazy list can keep a row's state
                    // when items are removed or reordered.
                    items(
                        count = recentFiles.size,
                        key = recentItemKey({ it.id }, recentFiles),
                        contentType = recentItemContentType(DefaultContentType, recentFiles),
                        itemContent = recentFileLazyItem(
                            items = recentFiles,
                            onFileClick = { item ->
                                OpenFileSession.openUri(context, Uri.parse(item.fileUri))
                            },
                            onRemoveRecent = { item -> viewModel.removeRecent(item.id) },
                        ),
                    )
                }

                // Shown only once scanning is over, so an empty tab is not announced while
                // documents may still arrive.
                if (recentFiles.isEmpty() && deviceDocuments.isEmpty() && !uiState.isScanningDocuments) {
                    // Example: on the PDF tab, with no recent PDFs and a finished scan that found
                    // none, this shows empty_pdf_title and empty_pdf_desc.
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = Dimens.spaceExtraLarge),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(emptyTitleRes),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onBackground,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(modifier = Modifier.height(Dimens.spaceSmall))
                            Text(
                                text = stringResource(emptyDescRes),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // The card stays until hasStoragePermission becomes true, which the resume check
                // or the permission callback sets. It can appear together with the empty message.
                if (!uiState.hasStoragePermission) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(Dimens.cornerLarge),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                            border = BorderStroke(
                                Dimens.borderThin,
                                MaterialTheme.colorScheme.outline,
                            ),
                        ) {
                            Column(modifier = Modifier.padding(Dimens.spaceMedium)) {
                                Text(
                                    text = stringResource(R.string.home_storage_permission_title),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                Spacer(modifier = Modifier.height(Dimens.spaceExtraSmall))
                                Text(
                                    text = stringResource(R.string.home_storage_permission_desc),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(modifier = Modifier.height(Dimens.spaceMedium))
                                Button(
                                    onClick = requestStorageAccess,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(Dimens.cornerMedium),
                                    content = ComposableSingletons.storagePermissionButtonContent,
                                )
                            }
                        }
                    }
                }

                // This card can show while documents are already listed below it, because scanning
                // and the document list are checked separately.
                if (uiState.isScanningDocuments) {
                    item(content = ComposableSingletons.scanningDocumentsCard)
                }

                if (deviceDocuments.isNotEmpty()) {
                    item(content = ComposableSingletons.deviceDocumentsHeader)
                    // Scanned documents already carry a Uri, so unlike recent files they are
                    // opened without parsing.
                    items(
                        count = deviceDocuments.size,
                        key = deviceDocumentItemKey({ it.id }, deviceDocuments),
                        contentType = deviceDocumentContentType(DefaultContentType, deviceDocuments),
                        itemContent = deviceFileLazyItem(
                            deviceDocuments = deviceDocuments,
                            onDeviceFileClick = { doc -> OpenFileSession.openUri(context, doc.uri) },
                        ),
                    )
                }
            }
        }
    }
}

/**
 * A scanned document: a type tile coloured by its tab, the name, and the folder, size and
 * modification time fixed at scan time.
 */
@Composable
fun DeviceDocumentCard(
    deviceDocument: DeviceDocument,
    onClick: () -> Unit,
) {
    // FileRowCard receives the click, so the whole row is the tap target.
    FileRowCard(onClick = onClick) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile is chosen by the document's HomeTab, the same enum that drives the tab row.
            FileTypeTile(deviceDocument.tab, Dimens.deviceDocumentIconSize)
            Spacer(modifier = Modifier.width(Dimens.spaceMedium))
            // weight(1f) gives the text column whatever width the tile and spacer leave, so long
            // names are cut with an ellipsis instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = deviceDocument.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Folder, size and modification time are joined with Dimens.separator between each
                // pair on one line. For example, three values give two separators, and the whole
                // line is ellipsized when it is too long.
                Text(
                    text = "${deviceDocument.folderName}${Dimens.separator}${deviceDocument.formattedSize}${Dimens.separator}" +
                        deviceDocument.lastModifiedFormatted,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
