/*
 * Shows an opened PDF as a vertical list of page bitmaps inside a box that can be pinch-zoomed and
 * scrolled sideways, with a top bar for night mode, fit mode and jumping to a page. When the
 * shared file session becomes ready, the screen asks the view model to load that file, then
 * renders by the view model's UI state and page-bitmap map. A zoom factor, a horizontal scroll
 * state and a saved scroll ratio are shared between the gesture handlers and two effects, so the
 * same horizontal anchor survives zoom changes. Each page asks the view model for a bitmap sized
 * to the current zoom after a short pause, and the top visible item index is reported back as the
 * current page.
 */
package io.github.dallevio.openview.viewers.pdf

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.components.DraggableFastScrollBar
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.components.pinchZoom
import io.github.dallevio.openview.ui.components.ViewerErrorView
import io.github.dallevio.openview.ui.theme.Dimens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * PDF screen with night mode, fit modes, pinch/double-tap zoom and jump-to-page.
 */
@Composable
fun PdfViewerScreen(
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PdfViewerViewModel = viewModel()
) {
    val context = LocalContext.current
    val session by OpenFileSession.sessionState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val pageBitmaps by viewModel.pageBitmaps.collectAsStateWithLifecycle()

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    var showJumpDialog by remember { mutableStateOf(false) }

    // Keyed on the session, so a new session value starts a new load; only a Ready session
    // triggers loadPdf, and other states leave the current UI state as it is.
    LaunchedEffect(session) {
        if (session is OpenFileSessionState.Ready) {
            val fileInfo = (session as OpenFileSessionState.Ready).fileInfo
            viewModel.loadPdf(context, fileInfo.uri, fileInfo.displayName)
        }
    }

    // derivedStateOf makes this read change only when the first visible index changes, not on
    // every scrolled pixel, and turns the 0-based index into a 1-based page, e.g. index 0 gives
    // page 1.
    val currentTopVisiblePage by remember {
        derivedStateOf { listState.firstVisibleItemIndex + 1 }
    }

    // Runs once on first composition with page 1 and again each time the top visible page changes.
    LaunchedEffect(currentTopVisiblePage) {
        viewModel.updateCurrentPage(currentTopVisiblePage)
    }

    // Any state other than Content counts as day mode.
    val isNightMode = (uiState as? PdfUiState.Content)?.isNightMode ?: false

    // Inverts each colour channel and keeps alpha: every channel c becomes 255 - c, so a white
    // page (255) turns black (0) and black text turns white. Remembered without keys, so the
    // filter is built once.
    val nightModeColorFilter = remember {
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f,
                    0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            val title = (uiState as? PdfUiState.Content)?.fileName ?: stringResource(R.string.viewer_title_pdf)
            OpenViewTopAppBar(
                title = title,
                showBackButton = true,
                onNavigateUp = onNavigateUp,
                actions = {
                    if (uiState is PdfUiState.Content) {
                        // uiState is a delegated property, so Kotlin cannot smart-cast it after
                        // the is-check, and an explicit cast is needed.
                        val currentState = uiState as PdfUiState.Content
                        IconButton(
                            onClick = { viewModel.toggleNightMode() },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("pdf_action_night_mode")
                        ) {
                            Icon(
                                imageVector = if (currentState.isNightMode) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                                contentDescription = stringResource(R.string.action_night_mode),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (currentState.isNightMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
                            )
                        }
                        IconButton(
                            onClick = { viewModel.toggleFitMode() },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("pdf_action_fit_mode")
                        ) {
                            // The icon is tinted with the primary colour only while the fit mode
                            // is FIT_PAGE, which marks that mode as active.
                            Icon(
                                imageVector = Icons.Filled.FitScreen,
                                contentDescription = stringResource(R.string.action_fit_mode),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (currentState.fitMode == PdfFitMode.FIT_PAGE) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
                            )
                        }
                        IconButton(
                            onClick = { showJumpDialog = true },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("pdf_action_jump")
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = "Jump To Page",
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = MaterialTheme.colorScheme.onBackground
                            )
                        }
                    }
                }
            )
        },
        containerColor = if (isNightMode) Color(0xFF121212) else MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Reading uiState once into a local makes each when branch smart-cast on a single,
            // stable value.
            when (val currentState = uiState) {
                is PdfUiState.Loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(Dimens.heroIconSize), color = MaterialTheme.colorScheme.primary)
                }
                is PdfUiState.Content -> {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        val baseWidthDp = maxWidth
                        // The pixel width drives both the bitmap request size and every horizontal
                        // scroll calculation below.
                        val baseWidthPx = with(density) { maxWidth.toPx() }.toInt()
                        val viewHeightDp = maxHeight
                        
                        val coordinatedScrollState = rememberScrollState()
                        // Zoom factor shared by the pinch handler, the double-tap handler, the
                        // restore effect and each page; gestures keep it within 1x to 4x.
                        val pdfZoom = remember { mutableFloatStateOf(1f) }
                        // Horizontal position as a fraction of the scrollable range, starting
                        // centred at 0.5.
                        val pendingScrollRatio = remember { mutableFloatStateOf(0.5f) }
                        val isZoomedInForScroll = pdfZoom.floatValue > 1f

                        // The column is widened by the zoom factor so horizontalScroll has content
                        // to scroll, e.g. 360dp at 2x becomes 720dp, giving a range of baseWidthPx
                        // * (zoom - 1).
                        val itemWidthDp = if (isZoomedInForScroll) baseWidthDp * pdfZoom.floatValue else baseWidthDp

                        LaunchedEffect(coordinatedScrollState.value, coordinatedScrollState.maxValue) {
                            // Remember the horizontal position as a ratio of the scrollable range
                            if (coordinatedScrollState.maxValue > 0) {
                                // Example: scrolled to 300 of a 600 maximum stores 0.5. When
                                // maxValue is 0 at 1x, the last ratio is kept instead of being
                                // divided by zero.
                                pendingScrollRatio.floatValue = coordinatedScrollState.value.toFloat() / coordinatedScrollState.maxValue
                            }
                        }

                        LaunchedEffect(pdfZoom.floatValue) {
                            // Restore the horizontal anchor after the zoom level changed
                            val maxScroll = baseWidthPx * (pdfZoom.floatValue - 1f)
                            if (maxScroll > 0) {
                                coordinatedScrollState.scrollTo((pendingScrollRatio.floatValue * maxScroll).roundToInt())
                            }
                        }

                        Box(modifier = Modifier.fillMaxSize().horizontalScroll(coordinatedScrollState, enabled = isZoomedInForScroll).pinchZoom(
                            onZoom = { zoomChange, centroid ->
                                val oldScale = pdfZoom.floatValue
                                // Clamp the new scale to 1x..4x
                                val newScale = (oldScale * zoomChange).coerceIn(1f, 4f)
                                if (newScale == oldScale) return@pinchZoom
                                
                                // Anchor at the pinch centroid when zooming in from the base scale
                                if (oldScale <= 1.01f) {
                                    // The centroid x becomes a fraction of the screen width; a
                                    // non-finite or non-positive x falls back to the centre.
                                    // Example: width 1080, centroid 270 gives 0.25.
                                    pendingScrollRatio.floatValue = (centroid.x.takeIf { it.isFinite() && it > 0 } ?: (baseWidthPx / 2f)) / baseWidthPx
                                    // Clamping keeps the anchor away from the edges, e.g. a
                                    // centroid at 100 of 1080 gives 0.093, which becomes 0.2.
                                    pendingScrollRatio.floatValue = pendingScrollRatio.floatValue.coerceIn(0.2f, 0.8f)
                                }
                                
                                pdfZoom.floatValue = newScale
                                
                                // Keep the anchor in view at the new scale
                                val maxScroll = baseWidthPx * (newScale - 1f)
                                if (maxScroll > 0) {
                                    // Example: width 1080 and new scale 2 give a range of 1080, so
                                    // ratio 0.25 targets 270; the result stays within 0..range.
                                    val targetScroll = (pendingScrollRatio.floatValue * maxScroll).roundToInt().coerceIn(0, maxScroll.roundToInt())
                                    // scrollTo suspends, so it runs on the screen's coroutine
                                    // scope; the zoom-keyed effect above also scrolls to the same
                                    // ratio once the new zoom is composed.
                                    coroutineScope.launch { coordinatedScrollState.scrollTo(targetScroll) }
                                }
                            },
                            onDoubleTap = {
                                if (pdfZoom.floatValue < 1.5f) {
                                    // Below 1.5x a double tap zooms to 2x, centred.
                                    pendingScrollRatio.floatValue = 0.5f
                                    pdfZoom.floatValue = 2f
                                    // At 2x the range equals baseWidthPx, so half of it centres
                                    // the view, e.g. 1080 gives 540.
                                    coroutineScope.launch { coordinatedScrollState.scrollTo((baseWidthPx * (2f - 1f) / 2f).roundToInt()) }
                                } else {
                                    // At 1.5x or more a double tap resets to 1x and scrolls back
                                    // to the left edge.
                                    pdfZoom.floatValue = 1f
                                    pendingScrollRatio.floatValue = 0.5f
                                    coroutineScope.launch { coordinatedScrollState.scrollTo(0) }
                                }
                            }
                        ), contentAlignment = Alignment.TopStart) {
                            // The list state is shared with the fast scroll bar, the page counter
                            // effect and the jump dialog, so all of them follow the same position.
                            LazyColumn(modifier = Modifier.width(itemWidthDp).fillMaxHeight().padding(vertical = Dimens.spaceSmall), state = listState, horizontalAlignment = Alignment.CenterHorizontally) {
                                // Keying items by page index keeps each page's effects and
                                // remembered state attached to its page while the list scrolls.
                                items(count = currentState.totalPages, key = { it }) { index ->
                                    PdfPageItem(pageIndex = index, bitmap = pageBitmaps[index], targetWidthPx = baseWidthPx, zoomScale = pdfZoom.floatValue, mode = currentState.fitMode, viewportHeight = viewHeightDp - (Dimens.spaceMedium), filter = if (isNightMode) nightModeColorFilter else null, isNightMode = isNightMode, onRequestBitmap = { viewModel.requestPageBitmap(index, it) })
                                }
                            }
                        }
                        // Drawn after the zoomable box, so it sits above the pages and does not
                        // scroll sideways with them.
                        DraggableFastScrollBar(listState = listState, totalItems = currentState.totalPages, modifier = Modifier.align(Alignment.CenterEnd))
                        Surface(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = Dimens.spaceMedium), shape = RoundedCornerShape(Dimens.cornerPill), color = if (currentState.isNightMode) Color(0xFF2C2C2C) else MaterialTheme.colorScheme.surfaceVariant, shadowElevation = Dimens.elevationLow) {
                            // The page shown is clamped to 1..totalPages before formatting.
                            Text(text = stringResource(R.string.pdf_page_counter, currentState.currentPage.coerceIn(1, currentState.totalPages), currentState.totalPages), modifier = Modifier.padding(horizontal = Dimens.spaceMedium, vertical = Dimens.pageIndicatorPadding), color = if (currentState.isNightMode) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The dialog lives in the Content branch, so it can only appear once a
                    // document has loaded.
                    if (showJumpDialog) {
                        // The dialog returns a 1-based page, so the list index is page - 1; the
                        // flag is cleared first so the dialog closes before the scroll runs.
                        JumpToPageDialog(totalPages = currentState.totalPages, currentPage = currentState.currentPage, onDismiss = { showJumpDialog = false }, onSubmit = { page -> showJumpDialog = false; coroutineScope.launch { listState.scrollToItem(page - 1) } })
                    }
                }
                is PdfUiState.Error -> ViewerErrorView(currentState.message, onNavigateUp)
            }
        }
    }
}

/**
 * Draws one page card and asks for its bitmap at a pixel width of base width times zoom, capped to
 * 1..4096. In FIT_WIDTH the card fills the column, which is already widened by the zoom; in
 * FIT_PAGE its height is the viewport height times the zoom and its width comes from the page's
 * aspect ratio. A spinner stands in for the page until a bitmap is available, and the night-mode
 * filter, if given, is applied to the image.
 */
@Composable
private fun PdfPageItem(pageIndex: Int, bitmap: Bitmap?, targetWidthPx: Int, zoomScale: Float, mode: PdfFitMode, viewportHeight: Dp, filter: ColorFilter?, isNightMode: Boolean, onRequestBitmap: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Restarted on every zoom change; the 300 ms delay is cancelled if the zoom changes again, so
    // only a settled zoom sends a request. This also fires on first composition.
    LaunchedEffect(zoomScale) {
        delay(300)
        // Requested width is capped at 4096px
        val finalRequestWidth = (targetWidthPx * zoomScale).toInt().coerceIn(1, 4096)
        onRequestBitmap(finalRequestWidth)
    }
    // Requests a bitmap straight away when none is present, without waiting for the delayed zoom
    // effect, which can then send a second request for the same page.
    LaunchedEffect(pageIndex) { 
        if (bitmap == null) {
            val initialWidth = (targetWidthPx * zoomScale).toInt().coerceIn(1, 4096)
            onRequestBitmap(initialWidth) 
        }
    }

    val backgroundColor = if (isNightMode) Color(0xFF1E1E1E) else MaterialTheme.colorScheme.surface
    val cardModifier = when (mode) {
        PdfFitMode.FIT_WIDTH -> modifier.fillMaxWidth().padding(horizontal = Dimens.spaceSmall, vertical = Dimens.spaceSmall)
        PdfFitMode.FIT_PAGE -> {
            // Width over height of the bitmap, with the height kept at least 1 to avoid dividing
            // by zero; without a bitmap, a portrait ratio of about 0.707 is used.
            val aspectRatio = if (bitmap != null) bitmap.width.toFloat() / bitmap.height.toFloat().coerceAtLeast(1f) else 1f / 1.414f
            // Example: a 600dp viewport at 2x gives a 1200dp tall card, and its width follows from
            // the aspect ratio.
            val baseHeight = viewportHeight * zoomScale
            modifier.height(baseHeight).aspectRatio(aspectRatio).padding(horizontal = Dimens.spaceSmall, vertical = Dimens.spaceSmall)
        }
    }

    Card(modifier = cardModifier, shape = RoundedCornerShape(Dimens.cornerMedium), colors = CardDefaults.cardColors(containerColor = backgroundColor), elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow)) {
        Box(modifier = Modifier.fillMaxWidth().background(backgroundColor), contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                // FillWidth scales the bitmap to the card width whatever its pixel width, and the
                // height follows the bitmap's proportions.
                Image(
                    bitmap = bitmap.asImageBitmap(), 
                    contentDescription = null, 
                    modifier = Modifier.fillMaxWidth(), 
                    contentScale = ContentScale.FillWidth, 
                    colorFilter = filter,
                )
            } else {
                // Placeholder height is three times the hero icon size, so an unloaded page still
                // takes up space in the list.
                val skeletonHeight = Dimens.heroIconSize * 3f
                Box(modifier = Modifier.fillMaxWidth().height(skeletonHeight), contentAlignment = Alignment.Center) { 
                    CircularProgressIndicator(modifier = Modifier.size(Dimens.iconSizeMedium), color = MaterialTheme.colorScheme.primary) 
                }
            }
        }
    }
}

/**
 * Asks for a page number and reports it as a value clamped to 1..totalPages; cancel or an outside
 * tap calls onDismiss without submitting.
 */
@Composable
private fun JumpToPageDialog(totalPages: Int, currentPage: Int, onDismiss: () -> Unit, onSubmit: (Int) -> Unit) {
    // Starts with the current page; it is remembered without keys, so the text is not reset while
    // the dialog stays open.
    var input by remember { mutableStateOf(currentPage.toString()) }
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.width(Dimens.jumpDialogWidth).padding(Dimens.spaceMedium), shape = RoundedCornerShape(Dimens.cornerLarge), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(Dimens.spaceLarge), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = stringResource(R.string.action_jump_to_page), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(Dimens.spaceMedium))
                // Non-digit characters are dropped as they are typed, so the field only ever holds
                // digits or is empty.
                OutlinedTextField(value = input, onValueChange = { candidate -> input = candidate.filter { it.isDigit() } }, label = { Text(text = stringResource(R.string.pdf_page_counter, currentPage, totalPages)) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("pdf_jump_input"))
                Spacer(modifier = Modifier.height(Dimens.spaceLarge))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
                    Spacer(modifier = Modifier.width(Dimens.spaceSmall))
                    // Empty input, or a number too large for Int, makes toIntOrNull return null
                    // and falls back to the current page. Example: "999" in a 120-page file
                    // submits 120, and "0" submits 1.
                    Button(onClick = { val page = input.toIntOrNull() ?: currentPage; onSubmit(page.coerceIn(1, totalPages)) }, modifier = Modifier.testTag("pdf_jump_submit")) { Text(stringResource(R.string.dialog_jump_go)) }
                }
            }
        }
    }
}
