/*
 * Shows a plain text file that the shared open-file session has made ready, with in-file search,
 * word wrap and pinch-to-zoom font sizing. The screen watches the session state and loads the file
 * into TextViewerViewModel once it becomes Ready, then renders whatever TextUiState the view model
 * publishes: a spinner, an error view, or the content. For content, one LazyListState is shared by
 * the line list, the fast-scroll bar, the match-scrolling helper and the font-size effect, so they
 * all move the same list. Each line is rebuilt by buildAnnotatedLine, which marks every
 * case-insensitive occurrence of the query and gives the selected match a stronger style. Font
 * zoom lives only in this composable, while wrap, search and the match index live in the view
 * model.
 */
package io.github.dallevio.openview.viewers.text

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.components.DraggableFastScrollBar
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.components.ViewerErrorView
import io.github.dallevio.openview.ui.components.pinchZoom
import io.github.dallevio.openview.ui.components.rememberScrollToMatch
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.OpenViewTheme

/**
 * Viewer de texto plano con búsqueda y ajuste de línea.
 * Presentado con TopAppBar.
 */
@Composable
fun TextViewerScreen(
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: TextViewerViewModel = viewModel()
) {
    // The Android context is read here because loadFile needs it to open the file's URI.
    val context = LocalContext.current
    // The session state is process-wide, coming from the OpenFileSession object rather than from
    // this view model, so the screen reacts to whatever file the session currently holds.
    val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The list state is created once and passed to the list, the scroll bar, the match scroller
    // and the zoom effect, so a scroll made by any of them is seen by all the others.
    val listState = rememberLazyListState()
    // Previous and next bring the current match's line into view.
    val scrollToMatch = rememberScrollToMatch(listState) {
        (viewModel.uiState.value as? TextUiState.Content)?.run { searchMatches.getOrNull(currentMatchIndex)?.lineIndex }
    }

    // Cargar archivo cuando esté listo en la sesión
    LaunchedEffect(sessionState) {
        // The effect restarts each time sessionState changes, and loading only starts for the
        // Ready state. A Ready state equal to the previous one does not restart the effect, so
        // loadFile is not called again for the same state.
        if (sessionState is OpenFileSessionState.Ready) {
            // An explicit cast is needed because sessionState is a delegated property, and Kotlin
            // cannot smart-cast it after the is-check.
            val ready = sessionState as OpenFileSessionState.Ready
            viewModel.loadFile(
                context,
                ready.fileInfo.uri,
                ready.fileInfo.displayName,
                ready.fileInfo.sizeBytes
            )
        }
    }

    // The top bar shows the file name once content exists and a generic title before that. The
    // action buttons are only composed in the Content state.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            val currentState = uiState
            val title = if (currentState is TextUiState.Content) currentState.fileName else stringResource(R.string.viewer_title_text)

            OpenViewTopAppBar(
                title = title,
                showBackButton = true,
                onNavigateUp = onNavigateUp,
                actions = {
                    if (uiState is TextUiState.Content) {
                        // The cast repeats the is-check above, because uiState is delegated and
                        // cannot be smart-cast.
                        val content = uiState as TextUiState.Content
                        // Word wrap is toggled in the view model. The icon takes the primary
                        // colour while wrap is on, so the button also shows the current mode.
                        IconButton(
                            onClick = { viewModel.toggleWordWrap() },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("text_action_word_wrap")
                        ) {
                            Icon(
                                imageVector = Icons.Default.WrapText,
                                contentDescription = stringResource(R.string.action_wrap_text),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (content.wordWrap) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
                            )
                        }
                        // Search opens and closes through the same view-model toggle that the
                        // search bar's close button uses. The icon is tinted while the bar is
                        // open.
                        IconButton(
                            onClick = { viewModel.toggleSearch() },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("text_action_search")
                        ) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = stringResource(R.string.action_search),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (content.isSearchOpen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
                            )
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Binding uiState to a local val takes a single snapshot, which lets each branch
            // smart-cast state to its subtype.
            when (val state = uiState) {
                is TextUiState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(Dimens.heroIconSize),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                is TextUiState.Error -> ViewerErrorView(state.message, onNavigateUp)
                is TextUiState.Content -> {
                    // Content is laid out from top to bottom: the optional search bar, then the
                    // encoding label, then either the empty-file card or the line list.
                    Column(
                        modifier = Modifier
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Previous and next are not sent to the view model directly. They go
                        // through scrollToMatch, whose line lambda reads viewModel.uiState.value
                        // instead of the composed snapshot, so it looks up the match index held in
                        // the view model at that moment.
                        if (state.isSearchOpen) {
                            TextSearchBar(
                                query = state.searchQuery,
                                onQueryChange = { viewModel.updateSearchQuery(it) },
                                matchCount = state.searchMatches.size,
                                currentIndex = state.currentMatchIndex,
                                onPrevMatch = { scrollToMatch(viewModel::prevMatch) },
                                onNextMatch = { scrollToMatch(viewModel::nextMatch) },
                                onCloseSearch = { viewModel.toggleSearch() }
                            )
                        }
                        // The detected encoding is shown for every loaded file, including empty
                        // ones, because this label sits before the isEmpty branch.
                        Text(
                            text = state.encoding,
                            modifier = Modifier.padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceExtraSmall),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        // An empty file gets a centred card instead of the list. In that case no
                        // zoom state, list or scroll bar is composed.
                        if (state.isEmpty) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(Dimens.spaceLarge),
                                contentAlignment = Alignment.Center
                            ) {
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(Dimens.spaceMedium),
                                    shape = RoundedCornerShape(Dimens.cornerLarge),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surface
                                    ),
                                    elevation = CardDefaults.cardElevation(
                                        defaultElevation = Dimens.elevationLow
                                    )
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(Dimens.spaceLarge),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = stringResource(R.string.viewer_empty_file),
                                            style = MaterialTheme.typography.bodyLarge,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        } else {
                            // El zoom se gestiona localmente en la UI
                            var fontSizeMultiplier by remember { mutableFloatStateOf(1.0f) }

                            // Mantener la posición de lectura al cambiar el tamaño de fuente
                            LaunchedEffect(fontSizeMultiplier) {
                                // Scrolling to the current first visible item and its pixel offset
                                // pins that line at the top after the text is measured at the new
                                // size. Without this, the reading position would drift as the line
                                // heights change. The effect also runs once on first composition,
                                // where it only scrolls to the position already held.
                                listState.scrollToItem(
                                    listState.firstVisibleItemIndex,
                                    listState.firstVisibleItemScrollOffset
                                )
                            }

                                // The base size comes from the view model, and the zoom multiplier
                                // scales it.
                                val baseFontSize = state.fontSizeSp
                            // The product is clamped a second time, after the multiplier's own 0.5
                            // to 4.0 limit. For example, a base of 14 at a multiplier of 4.0 gives
                            // 56, which is clamped to 48, and the same base at 0.5 gives 7, which
                            // is raised to 8.
                            val displayFontSize = (baseFontSize * fontSizeMultiplier).coerceIn(8f, 48f)

                            // Both highlight colours come from the theme's syntax palette, so they
                            // follow light or dark mode.
                            val colors = OpenViewTheme.syntaxColors

                            // Obtener la línea donde estamos buscando (para realzar visualmente el cursor actual)
                                val currentMatchLine = if (state.currentMatchIndex >= 0 && state.currentMatchIndex < state.searchMatches.size) {
                                // The current match's line is found once per recomposition, not
                                // once per row. When the index is out of range, for example -1
                                // with no matches, the result is -1, which equals no row index, so
                                // no row shows the current-match style.
                                state.searchMatches[state.currentMatchIndex].lineIndex
                            } else -1

                            // With wrap on, the list is bounded by the screen width and each Text
                            // wraps inside it. With wrap off, horizontalScroll gives the list
                            // unbounded width, so lines stay on one row and the whole list scrolls
                            // sideways together.
                            val containerModifier = if (state.wordWrap) {
                                Modifier.fillMaxSize()
                            } else {
                                Modifier
                                    .fillMaxSize()
                                    .horizontalScroll(rememberScrollState())
                            }

                            // A Box holds the list and overlays the fast-scroll bar on its right
                            // edge.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Pinch zoom multiplies the current multiplier by the gesture
                                // factor and clamps the result to 0.5 to 4.0. Double tap snaps
                                // between two levels: for example, 1.2 becomes 2.0 and 3.0 returns
                                // to 1.0. Each change restarts the effect above that keeps the
                                // reading position.
                                LazyColumn(
                                        modifier = containerModifier
                                        .pinchZoom(
                                        onZoom = { zoomFactor, _ ->
                                            fontSizeMultiplier = (fontSizeMultiplier * zoomFactor).coerceIn(0.5f, 4.0f)
                                        },
                                        onDoubleTap = {
                                            fontSizeMultiplier = if (fontSizeMultiplier < 1.5f) 2.0f else 1.0f
                                        }
                                    )
                                        .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
                                    state = listState
                                ) {
                                    // Each line is keyed by its position in state.lines, so
                                    // identical lines still get distinct keys.
                                    itemsIndexed(
                                        items = state.lines,
                                            key = { index, _ -> index }
                                        ) { index, line ->
                                            // Reconstruir el texto con el realce de las coincidencias visuales del buscador
                                        val annotatedString = buildAnnotatedLine(
                                                lineText = line,
                                                lineIndex = index,
                                                searchQuery = state.searchQuery,
                                                currentMatchLine = currentMatchLine,
                                                currentMatchIndex = state.currentMatchIndex,
                                                searchMatches = state.searchMatches,
                                                highlightColor = colors.searchHighlight,
                                                currentHighlightColor = colors.searchHighlightCurrent
                                            )

                                        // Every line is rebuilt on each composition of its row
                                        // from the current query, match list and index. Moving to
                                        // another match therefore restyles only the rows being
                                        // composed.
                                        Row {
                                            // A monospace font keeps columns aligned. The clamped
                                            // display size applies to every line, so all rows zoom
                                            // together.
                                            Text(
                                                text = annotatedString,
                                                style = MaterialTheme.typography.bodyMedium.copy(
                                                    fontFamily = FontFamily.Monospace,
                                                    fontSize = displayFontSize.sp,
                                                    color = MaterialTheme.colorScheme.onBackground
                                                )
                                            )
                                        }
                                    }

                                    // Indicador de carga de bloque inferior
                                    if (!state.isFullLoadComplete) {
                                        // While the file is still loading, an extra trailing item
                                        // shows progress below the last line. This item is not
                                        // counted in the totalItems given to the fast-scroll bar,
                                        // which uses only state.lines.size.
                                        item {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(horizontal = Dimens.spaceLarge, vertical = Dimens.spaceSmall),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // A pill-shaped card keeps the progress notice
                                                // compact and centred inside the full-width box.
                                                Card(
                                                    shape = RoundedCornerShape(Dimens.cornerPill),
                                                    colors = CardDefaults.cardColors(
                                                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                                                    )
                                                ) {
                                                    Row(
                                                        modifier = Modifier.padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        // The spinner uses the small icon size and a thin
                                                        // stroke so that it matches the label's height.
                                                        CircularProgressIndicator(
                                                            modifier = Modifier.size(Dimens.iconSizeSmall),
                                                            strokeWidth = Dimens.strokeSmall
                                                        )
                                                        Spacer(modifier = Modifier.width(Dimens.spaceSmall))
                                                        Text(
                                                            text = stringResource(R.string.loading_chunk_large),
                                                            style = MaterialTheme.typography.labelMedium,
                                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Fast-scroll for text lines
                                DraggableFastScrollBar(
                                    listState = listState,
                                    totalItems = state.lines.size,
                                    modifier = Modifier.align(Alignment.CenterEnd)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ──────────────────────────── Composables Auxiliares ────────────────────────────

@Composable
fun TextSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    matchCount: Int,
    currentIndex: Int,
    onPrevMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onCloseSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The search bar sits above the text inside a raised surface, so it stays visible as the lines
    // scroll underneath.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = Dimens.elevationLow,
        shadowElevation = Dimens.elevationLow
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The query field takes weight 1f, so it fills whatever width the counter and buttons
            // leave free. Each change is sent straight back through onQueryChange, and the field
            // shows only the query value passed in.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .height(Dimens.searchBarHeight)
                        .testTag("search_query_input"),
                placeholder = {
                    Text(
                        text = stringResource(R.string.search_placeholder),
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(Dimens.searchBarCorner),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            )

            // The fixed gap keeps the field from touching the counter or the close button.
            Spacer(modifier = Modifier.width(Dimens.spaceSmall))

            // The counter and the arrow buttons only appear once something has been typed. The
            // close button is shown in every case.
            if (query.isNotEmpty()) {
                // The counter is one-based for display. For example, currentIndex 0 with 5 matches
                // passes 1 and 5 to the format string. With zero matches, a separate no-matches
                // text is used.
                val counterText = if (matchCount > 0) {
                    stringResource(R.string.search_match_counter, currentIndex + 1, matchCount)
                } else {
                    stringResource(R.string.search_no_matches)
                }
                Text(
                    text = counterText,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = Dimens.spaceSmall)
                )

                // Both arrows are disabled when there are no matches, so the step callbacks never
                // run on an empty match list.
                IconButton(
                    onClick = onPrevMatch,
                    modifier = Modifier.size(Dimens.minTouchTarget).testTag("search_prev_button"),
                    enabled = matchCount > 0
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = stringResource(R.string.action_search_prev)
                    )
                }

                // The next button has the same enabled rule as previous, so the pair switches on
                // and off together.
                IconButton(
                    onClick = onNextMatch,
                    modifier = Modifier.size(Dimens.minTouchTarget).testTag("search_next_button"),
                    enabled = matchCount > 0
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = stringResource(R.string.action_search_next)
                    )
                }
            }

            // Closing calls back to the screen, which toggles search in the view model rather than
            // removing the bar here.
            IconButton(
                onClick = onCloseSearch,
                modifier = Modifier.size(Dimens.minTouchTarget).testTag("search_close_button")
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.action_search_close)
                )
            }
        }
    }
}

/**
 * Builds one displayed line, marking each occurrence of the query with a background. The
 * occurrence whose line and start offset equal the selected entry in searchMatches is drawn in the
 * current colour and in bold.
 */
internal fun buildAnnotatedLine(
    lineText: String,
    lineIndex: Int,
    searchQuery: String,
    currentMatchLine: Int,
    currentMatchIndex: Int,
    searchMatches: List<TextSearchMatch>,
    highlightColor: Color,
    currentHighlightColor: Color
): AnnotatedString {
    // A blank query, including one made only of spaces, or a line without the query returns the
    // text unstyled, so most rows skip the styling loop.
    if (searchQuery.isBlank() || !lineText.contains(searchQuery, ignoreCase = true)) {
        return AnnotatedString(lineText)
    }

    // The contains check above ensures the first indexOf below finds an occurrence, so the loop
    // styles at least one span.
    return buildAnnotatedString {
        // indexOf ignores case, like the check above, on lineText itself, so the positions found
        // are lineText's own even where a lowercased character would take another length.
        var currentIdx = lineText.indexOf(searchQuery, ignoreCase = true)
        
        // The text is appended before any styling so that the addStyle ranges refer to characters
        // already present in the builder.
        append(lineText) // Crear la línea limpia primero

        // Luego repasamos y resaltamos posiciones con estilo de fondo
        while (currentIdx != -1) {
            // An occurrence is current only if this row is the current match's line and the stored
            // charIndex equals this occurrence's start. The bounds test is repeated here so the
            // function can be called with any index, including -1.
            val isCurrent = lineIndex == currentMatchLine && currentMatchIndex >= 0 && currentMatchIndex < searchMatches.size && searchMatches[currentMatchIndex].charIndex == currentIdx
            
            // Every occurrence gets a background. Only the current one also becomes bold, which
            // keeps it visible when the two highlight colours are close.
            addStyle(
                style = SpanStyle(
                    background = if (isCurrent) currentHighlightColor else highlightColor,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                ),
                start = currentIdx,
                end = currentIdx + searchQuery.length
            )
            // The next search starts after the end of this match, so occurrences never overlap.
            // For example, "aa" in "aaaa" styles offsets 0 to 2 and 2 to 4, but never 1 to 3.
            currentIdx = lineText.indexOf(searchQuery, currentIdx + searchQuery.length, ignoreCase = true)
        }
    }
}
