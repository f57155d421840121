/*
 * Shows the settings screen as a centred, width-capped lazy list with four sections: theme choice,
 * reading font size, update check and about. Theme and font size are read from the view model's
 * uiState flow, and every change goes back through setThemeMode or setFontSize, so the controls
 * redraw from the new state the model emits rather than holding their own copy. The update check
 * keeps its state inside the composable: a checking flag, a status message and a pending update. A
 * tap launches checkForUpdatesAndReport in the screen's coroutine scope with those state holders,
 * and any non-null pending update is shown in UpdateDialog. ThemePreviewCard draws one selectable
 * theme swatch, and SectionHeader titles each section.
 */
package io.github.dallevio.openview.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dallevio.openview.BuildConfig
import io.github.dallevio.openview.R
import io.github.dallevio.openview.data.settings.SettingsManager
import io.github.dallevio.openview.data.update.UpdateDialog
import io.github.dallevio.openview.data.update.UpdateInfo
import io.github.dallevio.openview.data.update.UpdateManager
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.components.SettingsRow
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.accentForest
import io.github.dallevio.openview.ui.theme.accentRed
import io.github.dallevio.openview.ui.theme.backgroundLight
import io.github.dallevio.openview.ui.theme.surfaceDark
import io.github.dallevio.openview.ui.theme.surfaceForest
import io.github.dallevio.openview.ui.theme.surfaceRed
import io.github.dallevio.openview.ui.theme.textPrimaryDark
import io.github.dallevio.openview.ui.theme.textPrimaryLight
import kotlinx.coroutines.launch

/**
 * Builds the whole screen from two navigation callbacks and a view model that defaults to the one
 * scoped by viewModel(), so a test or preview can pass its own model instead.
 */
@Composable
fun SettingsScreen(
    onNavigateUp: () -> Unit,
    onNavigateToAbout: () -> Unit,
    modifier: Modifier = Modifier,
    model: SettingsViewModel = viewModel(),
) {
    // The flow is collected only while the lifecycle is at least STARTED, so a screen in the
    // background does not keep collecting; each new state value recomposes the theme cards, slider
    // and preview.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // The context is used three ways: for the application context given to SettingsManager, for
    // reading the installed version name, and as an argument to the update check.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // update check still running at that point is cancelled too.
    val coroutineScope = rememberCoroutineScope()
    // Cache the SettingsManager instance
    val manager = remember { SettingsManager(context.applicationContext) }

    // Update checker state
    val installedVersion = remember { UpdateManager.getInstalledVersionName(context) }
    // The three update holders are created with remember rather than rememberSaveable, so they
    // keep their values across recompositions but start again at false and null when the
    // composable is recreated, for example after a configuration change.
    val checkingState = remember { mutableStateOf(false) }
    // A null status means no message is set, and the row description falls back to the
    // installed-version text.
    val updateStatusState = remember { mutableStateOf<String?>(null) }
    // Holds the update found by the last check; a non-null value is what causes the dialog to be
    // composed.
    val pendingUpdateState = remember { mutableStateOf<UpdateInfo?>(null) }
    // The delegated vars give short reads and writes in this function, while the raw MutableState
    // holders are still passed to the update coroutine, so writes made through them reach this
    // screen on the next recomposition.
    var checking by checkingState
    var updateStatus by updateStatusState
    // Whenever pendingUpdate is non-null, UpdateDialog is composed just below, before the
    // Scaffold; dismissing it sets the value back to null, which removes the dialog on the next
    // recomposition.
    var pendingUpdate by pendingUpdateState

    // Show update dialog when an update is found
    pendingUpdate?.let { info ->
        UpdateDialog(
            info = info,
            onDismiss = { pendingUpdate = null },
        )
    }

    // The Scaffold supplies the top bar with a back button wired to onNavigateUp, and its
    // innerPadding is applied to the content Box so the list starts below the bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            OpenViewTopAppBar(
                title = stringResource(R.string.settings_title),
                showBackButton = true,
                onNavigateUp = onNavigateUp,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The width is capped at maxContentWidth, and the Box's TopCenter alignment centers
            // the list on wide screens.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = Dimens.maxContentWidth)
                        .padding(horizontal = Dimens.spaceMedium),
                contentPadding = PaddingValues(vertical = Dimens.spaceMedium),
                verticalArrangement = Arrangement.spacedBy(Dimens.spaceLarge),
            ) {
                // Appearance section
                item {
                    // Each section item stacks its header, a small gap and a card, so the list's
                    // spacedBy gap falls between whole sections and not between a header and its
                    // card.
                    SectionHeader(stringResource(R.string.settings_section_appearance))
                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))

                    // All four section cards share this shape, surface colour, low elevation and
                    // thin outline; a style change has to be made in each of them.
                    Card(
                        shape = RoundedCornerShape(Dimens.cornerExtraLarge),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
                    ) {
                        // Holds the theme title over a 2×2 grid of preview cards.
                        Column(
                            modifier = Modifier.padding(Dimens.spaceMedium),
                        ) {
                            Text(
                                text = stringResource(R.string.settings_theme_title),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )

                            Spacer(modifier = Modifier.height(Dimens.spaceMedium))

                            // The four theme cards sit in two rows of two, and weight(1f) on each
                            // card splits a row's width equally between its pair.
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(Dimens.spaceSmall),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The first row offers the light and dark modes. Each card is
                                // selected when uiState.themeMode equals its mode, and tapping it
                                // calls model.setThemeMode, so at most one card shows as selected
                                // at a time.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSmall),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Light Option
                                    ThemePreviewCard(
                                        label = stringResource(R.string.settings_theme_light),
                                        isSelected = uiState.themeMode == AppThemeMode.LIGHT,
                                        onClick = { model.setThemeMode(AppThemeMode.LIGHT) },
                                        previewBackground = backgroundLight,
                                        previewText = textPrimaryLight,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("theme_card_light"),
                                    )

                                    // Dark Option
                                    ThemePreviewCard(
                                        label = stringResource(R.string.settings_theme_dark),
                                        isSelected = uiState.themeMode == AppThemeMode.DARK,
                                        onClick = { model.setThemeMode(AppThemeMode.DARK) },
                                        previewBackground = surfaceDark,
                                        previewText = textPrimaryDark,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("theme_card_dark"),
                                    )
                                }

                                // The second row offers the red and forest modes; these previews
                                // use an accent colour for the text bars instead of a primary text
                                // colour.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSmall),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Red Option
                                    ThemePreviewCard(
                                        label = stringResource(R.string.settings_theme_red),
                                        isSelected = uiState.themeMode == AppThemeMode.RED,
                                        onClick = { model.setThemeMode(AppThemeMode.RED) },
                                        previewBackground = surfaceRed,
                                        previewText = accentRed,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("theme_card_red"),
                                    )

                                    // Forest Option
                                    ThemePreviewCard(
                                        label = stringResource(R.string.settings_theme_forest),
                                        isSelected = uiState.themeMode == AppThemeMode.FOREST,
                                        onClick = { model.setThemeMode(AppThemeMode.FOREST) },
                                        previewBackground = surfaceForest,
                                        previewText = accentForest,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("theme_card_forest"),
                                    )
                                }
                            }
                        }
                    }
                }

                // Reading Experience preferences
                item {
                    // The reading section pairs a size readout with stepper buttons and a slider,
                    // then shows a sample of text at the chosen size.
                    SectionHeader(stringResource(R.string.settings_section_reading))
                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))

                    Card(
                        shape = RoundedCornerShape(Dimens.cornerExtraLarge),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
                    ) {
                        // Everything in this column reads uiState.fontSize, so a change from the
                        // buttons or the slider updates the pill, the slider position and the
                        // preview together.
                        Column(
                            modifier = Modifier.padding(Dimens.spaceMedium),
                        ) {
                            // Display Current Text Size Readout
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The title and description stack on the left, and SpaceBetween in
                                // the parent row pushes the value pill to the right edge.
                                Column {
                                    Text(
                                        text = stringResource(R.string.settings_font_size_title),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onSurface,
                                    )
                                    Text(
                                        text = stringResource(R.string.settings_font_size_desc),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Value pill
                                Surface(
                                    shape = RoundedCornerShape(Dimens.cornerMedium),
                                    color = MaterialTheme.colorScheme.primaryContainer,
                                    modifier = Modifier.padding(start = Dimens.spaceSmall),
                                ) {
                                    // The pill formats the current sizeSp into a resource string,
                                    // so it shows the size number instead of a level name.
                                    Text(
                                        text = stringResource(R.string.settings_font_size_value, uiState.fontSize.sizeSp),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                        modifier =
                                            Modifier.padding(
                                                horizontal = Dimens.spaceMedium,
                                                vertical = Dimens.spaceSmall,
                                            ),
                                    )
                                }
                            }

                            // The slider and the two buttons work on the position of
                            // uiState.fontSize in FontSizePreference.values(), not on the size
                            // value itself, so the enum's declaration order is the order from
                            // smallest step to largest.
                            Spacer(modifier = Modifier.height(Dimens.spaceLarge))

                            // Interactive Controls Slider
                            val levels = FontSizePreference.values()
                            // indexOf returns -1 when the value is not in the array;
                            // coerceAtLeast(0) turns that into 0, so the slider and both buttons
                            // then act as if the first level were selected.
                            val currentIndex = levels.indexOf(uiState.fontSize).coerceAtLeast(0)

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // The decrease button is disabled at index 0, and its click
                                // handler checks the same bound again before reading
                                // levels[currentIndex - 1], so it can never index -1.
                                IconButton(
                                    onClick = {
                                        if (currentIndex > 0) {
                                            // Stepping down by one sends the previous enum level
                                            // to the model; the screen only changes once the model
                                            // emits the new state.
                                            model.setFontSize(levels[currentIndex - 1])
                                        }
                                    },
                                    enabled = currentIndex > 0,
                                    modifier =
                                        Modifier
                                            .size(Dimens.minTouchTarget)
                                            .clip(CircleShape)
                                            .background(
                                                if (currentIndex > 0) {
                                                    // An enabled button gets a filled circle background,
                                                    // and clip(CircleShape) before background keeps that
                                                    // fill round.
                                                    MaterialTheme.colorScheme.surfaceVariant
                                                } else {
                                                    // At the lower bound the button has no fill, so only
                                                    // its dimmed icon is left as the disabled cue.
                                                    Color.Transparent
                                                },
                                            ).testTag("font_size_decrease"),
                                ) {
                                    // The icon tint follows the same bound as enabled and
                                    // background: onSurface when a step is possible, outline when
                                    // it is not.
                                    Icon(
                                        imageVector = Icons.Default.Remove,
                                        contentDescription = stringResource(R.string.settings_font_size_decrease),
                                        tint =
                                            if (currentIndex > 0) {
                                                MaterialTheme.colorScheme.onSurface
                                            } else {
                                                MaterialTheme.colorScheme.outline
                                            },
                                    )
                                }

                                // The slider runs over indices 0 to size−1, and steps = size−2
                                // leaves exactly one stop per level. For example, with five levels
                                // the range is 0f..4f, and three inner steps give the stops 0, 1,
                                // 2, 3 and 4.
                                Slider(
                                    value = currentIndex.toFloat(),
                                    onValueChange = { value ->
                                        val newIdx = value.toInt().coerceIn(0, levels.size - 1)
                                        model.setFontSize(levels[newIdx])
                                    },
                                    valueRange = 0f..(levels.size - 1).toFloat(),
                                    steps = levels.size - 2,
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .padding(horizontal = Dimens.spaceMedium),
                                    colors =
                                        SliderDefaults.colors(
                                            thumbColor = MaterialTheme.colorScheme.primary,
                                            activeTrackColor = MaterialTheme.colorScheme.primary,
                                        ),
                                )

                                // The increase button mirrors the decrease button: it is enabled
                                // only below the last index, and the same check guards
                                // levels[currentIndex + 1].
                                IconButton(
                                    onClick = {
                                        if (currentIndex < levels.size - 1) {
                                            // Stepping up by one sends the next enum level to the
                                            // model; if currentIndex is already the last one, the
                                            // guard above skips the call.
                                            model.setFontSize(levels[currentIndex + 1])
                                        }
                                    },
                                    enabled = currentIndex < levels.size - 1,
                                    modifier =
                                        Modifier
                                            .size(Dimens.minTouchTarget)
                                            .clip(CircleShape)
                                            .background(
                                                if (currentIndex < levels.size - 1) {
                                                    // The filled circle appears only while a larger
                                                    // level exists.
                                                    MaterialTheme.colorScheme.surfaceVariant
                                                } else {
                                                    // At the top level the fill is transparent, which
                                                    // matches the decrease button at its lower bound.
                                                    Color.Transparent
                                                },
                                            ).testTag("font_size_increase"),
                                ) {
                                    // The tint switches to outline at the last index, in step with
                                    // the enabled flag.
                                    Icon(
                                        imageVector = Icons.Default.Add,
                                        contentDescription = stringResource(R.string.settings_font_size_increase),
                                        tint =
                                            if (currentIndex < levels.size - 1) {
                                                MaterialTheme.colorScheme.onSurface
                                            } else {
                                                MaterialTheme.colorScheme.outline
                                            },
                                    )
                                }
                            }

                            // The preview sits below the controls, so the effect of a change can
                            // be seen right away.
                            Spacer(modifier = Modifier.height(Dimens.spaceMedium))

                            // Live Preview Box
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(Dimens.cornerLarge),
                                color = MaterialTheme.colorScheme.surfaceVariant,
                            ) {
                                // The small label sits over a sample sentence drawn at the chosen
                                // font size.
                                Column(modifier = Modifier.padding(Dimens.spaceMedium)) {
                                    Text(
                                        text = stringResource(R.string.settings_preview_label),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))
                                    // The sample uses sizeSp as its font size and sizeSp + 8 as
                                    // its line height, so a size of 16 gives a 24 sp line height
                                    // and the gap between lines stays the same at every level.
                                    Text(
                                        text = stringResource(R.string.settings_preview_sample),
                                        fontSize = uiState.fontSize.sizeSp.sp,
                                        lineHeight = (uiState.fontSize.sizeSp + 8).sp,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }

                // Updates section
                item {
                    // The updates section has a single row whose description reports the state of
                    // the check.
                    SectionHeader(stringResource(R.string.settings_section_updates))
                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))

                    Card(
                        shape = RoundedCornerShape(Dimens.cornerExtraLarge),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
                    ) {
                        // This card uses smaller padding than the earlier ones, presumably because
                        // SettingsRow adds its own inner spacing.
                        Column(
                            modifier = Modifier.padding(Dimens.spaceSmall),
                        ) {
                            // The row has no chevron because tapping it runs an action on this
                            // screen instead of opening another one.
                            SettingsRow(
                                title = stringResource(R.string.settings_check_updates_title),
                                description =
                                    when {
                                        // The order of the branches matters. A check in progress
                                        // shows the checking text even when an older status
                                        // exists, a status message comes next, and the
                                        // installed-version description is the fallback.
                                        checking -> stringResource(R.string.update_status_checking)
                                        // The !! is reached only when the branch condition has
                                        // just found updateStatus non-null; a local copy is needed
                                        // because a delegated var cannot be smart-cast.
                                        updateStatus != null -> updateStatus!!
                                        else -> stringResource(R.string.settings_check_updates_desc, installedVersion)
                                    },
                                icon = Icons.Default.Refresh,
                                showChevron = false,
                                onClick = {
                                    if (!checking) {
                                        // Taps made while checking is true do nothing, so only one
                                        // check runs at a time from this row.
                                        checking = true
                                        // The old status is cleared before the launch so it cannot
                                        // reappear after the check, and the row shows the checking
                                        // text at once.
                                        updateStatus = null
                                        // The launch happens only after checking and updateStatus
                                        // have been set synchronously in the click handler, so the
                                        // row's new description does not wait for the coroutine to
                                        // start.
                                        coroutineScope.launch {
                                            // The holders themselves are passed, not their current
                                            // values, so the callee can set the checking flag, the
                                            // status text and the pending update as the check goes
                                            // on.
                                            checkForUpdatesAndReport(installedVersion, manager, context, checkingState, pendingUpdateState, updateStatusState)
                                        }
                                    }
                                },
                            )
                        }
                    }
                }

                // About section
                item {
                    // The about section holds a navigation row, then a compact card that shows the
                    // app name, build tag and a short feature line.
                    SectionHeader(stringResource(R.string.settings_section_about))
                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))

                    Card(
                        shape = RoundedCornerShape(Dimens.cornerExtraLarge),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
                    ) {
                        Column(
                            modifier = Modifier.padding(Dimens.spaceSmall),
                        ) {
                            // This row only forwards the tap to onNavigateToAbout; the chevron
                            // marks it as opening another screen.
                            SettingsRow(
                                title = stringResource(R.string.settings_about_app_title),
                                description = stringResource(R.string.settings_about_app_desc),
                                icon = Icons.Default.Info,
                                showChevron = true,
                                onClick = onNavigateToAbout,
                            )
                        }
                    }

                    // This gap separates the navigation card from the preview card inside the same
                    // list item, so the list's larger section spacing does not apply here.
                    Spacer(modifier = Modifier.height(Dimens.spaceMedium))

                    // Compact preview of the app's current design state
                    Card(
                        shape = RoundedCornerShape(Dimens.cornerLarge),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationNone),
                        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
                    ) {
                        // The preview card has no elevation and uses surfaceVariant, so it looks
                        // flatter than the section cards above it.
                        Column(
                            modifier = Modifier.padding(Dimens.spaceMedium),
                        ) {
                            // App Header
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMedium),
                            ) {
                                // The check icon sits in a primaryContainer tile as a badge next
                                // to the app name.
                                Surface(
                                    shape = RoundedCornerShape(Dimens.cornerMedium),
                                    color = MaterialTheme.colorScheme.primaryContainer,
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.CheckCircle,
                                        contentDescription = stringResource(R.string.content_desc_selected),
                                        modifier = Modifier.padding(Dimens.spaceSmall),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                                // The name and the build tag stack beside the badge.
                                Column {
                                    Text(
                                        text = stringResource(R.string.app_name),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // The release text is formatted from BuildConfig.VERSION_NAME,
                                    // so it changes with every build's version name.
                                    val releaseText = stringResource(R.string.about_release_variant, BuildConfig.VERSION_NAME)
                                    // In debug builds the tag becomes the release text, then
                                    // Dimens.separator, then DEBUG; in other builds it is the
                                    // release text unchanged.
                                    val fullTag =
                                        if (BuildConfig.DEBUG) "$releaseText${Dimens.separator}DEBUG" else releaseText
                                    Text(
                                        text = fullTag,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // The divider separates the header from the feature lines below it.
                            HorizontalDivider(modifier = Modifier.padding(vertical = Dimens.spaceMedium))
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // The first line starts with Dimens.dot as a bullet before the
                                // feature text.
                                Text(
                                    text = "${Dimens.dot} ${stringResource(R.string.about_demo_feature_1)}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.padding(bottom = Dimens.spaceExtraSmall),
                                )
                                // The second line is indented with two spaces and begins with
                                // Dimens.enDash, so it reads as a sub-line under the bullet.
                                Text(
                                    text = "  ${Dimens.enDash}  ${stringResource(R.string.about_app_desc)}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable theme option: a miniature of the theme colours over a label. Selection
 * changes the border, elevation, label style and check icon, but the card holds no state of its
 * own; the caller decides isSelected and handles onClick.
 */
@Composable
private fun ThemePreviewCard(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    previewBackground: Color,
    previewText: Color,
    modifier: Modifier = Modifier,
) {
    // A selected card gets the primary colour for its border, an unselected one the outline
    // colour.
    val borderColor = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline
    }
    // The border is thicker when the card is selected, so the choice can be told apart by width as
    // well as by colour.
    val borderWidth = if (isSelected) Dimens.borderFocus else Dimens.borderThin

    // The modifier is clipped to the card's shape before clickable, which keeps the touch ripple
    // inside the rounded corners instead of filling the square bounds.
    Card(
        modifier = modifier
            .clip(RoundedCornerShape(Dimens.cornerLarge))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(Dimens.cornerLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isSelected) Dimens.elevationMedium else Dimens.elevationNone,
        ),
        border = BorderStroke(borderWidth, borderColor),
    ) {
        // The content is centred horizontally, so the indicator and label line up under the middle
        // of the preview.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.spaceMedium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Theme Preview Canvas
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(Dimens.cornerSmall),
                color = previewBackground,
                border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // Inside the fixed 56 dp preview, the two bars are centred vertically and aligned
                // to the start, like lines of text.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Dimens.spaceSmall),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The short, fully opaque bar stands in for a heading drawn in previewText.
                    Box(
                        modifier = Modifier
                            .width(28.dp)
                            .height(4.dp)
                            .background(previewText, RoundedCornerShape(2.dp)),
                    )
                    Spacer(modifier = Modifier.height(Dimens.spaceExtraSmall))
                    // The longer bar at half alpha stands in for body text in a weaker shade of
                    // the same colour.
                    Box(
                        modifier = Modifier
                            .width(44.dp)
                            .height(4.dp)
                            .background(
                                previewText.copy(alpha = 0.5f),
                                RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }

            // A small gap separates the preview swatch from the indicator row.
            Spacer(modifier = Modifier.height(Dimens.spaceSmall))

            // Selected Indicator + Text Label
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The check icon and its spacer are composed only for the selected card, so an
                // unselected label stays centred with no empty slot beside it.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = stringResource(R.string.content_desc_selected),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.width(Dimens.spaceExtraSmall))
                }

                // The label is bold in the primary colour when selected and medium weight in
                // onSurface otherwise, which matches the border colour rule above.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
    }
}

/**
 * Titles each settings section in bold primary-coloured text, so all headers keep one style.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}
