/*
 * Shows a DOCX document inside a Scaffold whose body switches between a loading spinner, an error
 * view and the document content, driven by the view model's UI state. A LaunchedEffect watches the
 * shared file session and asks the view model to load the file once the session is Ready. Content
 * is an optional search bar above either an empty-document card or a lazy list of headings,
 * paragraphs, list items and tables, all sized by a zoom factor kept in local Compose state. The
 * two highlight helpers scan each element's text for the query without regard to case and give a
 * different background to the occurrence whose element index and start offset equal the view
 * model's current match. Previous and next buttons call the view model through
 * rememberScrollToMatch, whose lambda reports the current match's element index.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.components.DraggableFastScrollBar
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.components.pinchZoom
import io.github.dallevio.openview.ui.components.rememberScrollToMatch
import io.github.dallevio.openview.ui.components.ViewerErrorView
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.OpenViewTheme
import io.github.dallevio.openview.ui.theme.SyntaxColors

/**
 * Просмотровщик DOCX с масштабированием жестами, поиском и быстрой прокруткой.
 */
@Composable
fun DocxViewerScreen(
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DocxViewerViewModel = viewModel(),
) {
    // The context is captured during composition so the effect below can pass it to loadDocx.
    val context = LocalContext.current
    // The session state is app-wide and comes from OpenFileSession, not from the view model; it
    // tells the screen which file to open.
    val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // One list state serves the LazyColumn, the fast scroll bar, the zoom re-anchoring effect and
    // scrollToMatch, so all of them move the same list.
    val listState = rememberLazyListState()
    // Previous and next bring the element of the current match into view.
    val scrollToMatch = rememberScrollToMatch(listState) {
        (viewModel.uiState.value as? DocxUiState.Content)?.run { searchMatches.getOrNull(currentMatchIndex)?.elementIndex }
    }

    // Keyed on sessionState, so the effect reruns on every session change but loads only for
    // Ready. The value is cast again inside because a delegated property cannot be smart-cast.
    LaunchedEffect(sessionState) {
        if (sessionState is OpenFileSessionState.Ready) {
            val info = (sessionState as OpenFileSessionState.Ready).fileInfo
            viewModel.loadDocx(context, info.uri, info.displayName)
        }
    }

    // Until the state is Content the top bar shows the generic DOCX title; after that it shows the
    // file's name.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            val title = when (val state = uiState) {
                is DocxUiState.Content -> state.fileName
                else -> stringResource(R.string.viewer_title_docx)
            }
            OpenViewTopAppBar(
                title = title,
                showBackButton = true,
                onNavigateUp = onNavigateUp,
                actions = {
                    if (uiState is DocxUiState.Content) {
                        // uiState is a delegated property, so the is-check above does not
                        // smart-cast it and an explicit cast is needed.
                        val content = uiState as DocxUiState.Content
                        IconButton(
                            onClick = { viewModel.toggleSearch() },
                            modifier = Modifier.size(Dimens.minTouchTarget).testTag("docx_action_search"),
                        ) {
                            // The icon is tinted primary while the search bar is open, so the
                            // button also shows whether search is on.
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = stringResource(R.string.action_search),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (content.isSearchOpen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    }
                },
            )
        },
        content = { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                // Binding the state to a local val lets each branch use the smart-cast subtype,
                // for example state.message in the Error branch.
                when (val state = uiState) {
                    is DocxUiState.Loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(Dimens.heroIconSize),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }

                    is DocxUiState.Error -> {
                        // The error view gets the same navigate-up callback as the top bar, so the
                        // user can leave the screen from the error.
                        ViewerErrorView(
                            message = state.message,
                            onNavigateUp = onNavigateUp,
                        )
                    }

                    is DocxUiState.Content -> {
                        // The search bar sits in the same Column as the list, so opening it pushes
                        // the document down rather than covering it.
                        Column(modifier = Modifier.fillMaxSize()) {
                            // Панель поиска
                            if (state.isSearchOpen) {
                                // The matches count and current index come straight from the
                                // Content state. Previous and next hand viewModel::prevMatch or
                                // viewModel::nextMatch to scrollToMatch instead of calling them
                                // directly.
                                DocxSearchBar(
                                    query = state.searchQuery,
                                    onQueryChange = { viewModel.updateSearchQuery(it) },
                                    matchesCount = state.searchMatches.size,
                                    currentMatchIndex = state.currentMatchIndex,
                                    onPrevMatch = { scrollToMatch(viewModel::prevMatch) },
                                    onNextMatch = { scrollToMatch(viewModel::nextMatch) },
                                    onClose = { viewModel.toggleSearch() },
                                )
                            }

                            // An empty document shows only a centred card; no list, zoom state or
                            // scroll bar is created on this path.
                            if (state.isEmpty) {
                                Box(
                                    Modifier.fillMaxSize().padding(Dimens.spaceLarge),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Card(
                                        modifier = Modifier.fillMaxWidth().padding(Dimens.spaceMedium),
                                        shape = RoundedCornerShape(Dimens.cornerLarge),
                                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                                    ) {
                                        Text(
                                            text = stringResource(R.string.docx_empty),
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                            modifier = Modifier.padding(Dimens.cardPadding),
                                        )
                                    }
                                }
                            } else {
                                // Масштаб содержимого
                                var zoomLevel by remember { mutableFloatStateOf(1f) }

                                // Удерживаем текущую позицию списка при смене масштаба
                                LaunchedEffect(zoomLevel) {
                                    // Scrolling to the same first visible index and offset pins
                                    // the top item when zoom changes the height of every text.
                                    // Because zoomLevel is remembered inside this else branch, it
                                    // goes back to 1 whenever the branch leaves composition, for
                                    // example when the state stops being Content.
                                    listState.scrollToItem(
                                        listState.firstVisibleItemIndex,
                                        listState.firstVisibleItemScrollOffset,
                                    )
                                }

                                val syntaxColors = OpenViewTheme.syntaxColors
                                // The match is null both when there are no matches and when the
                                // index is out of range. For example, with 3 matches and index 3
                                // nothing is marked as current.
                                val currentMatch = if (
                                    state.searchMatches.isNotEmpty() &&
                                    state.currentMatchIndex in state.searchMatches.indices
                                ) state.searchMatches[state.currentMatchIndex] else null

                                // The outer Box lets the fast scroll bar sit over the list's right
                                // edge, aligned CenterEnd.
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // Pinching multiplies the zoom by the gesture factor and
                                    // clamps it to 0.5..4. For example, 3.0 × 1.5 = 4.5 is stored
                                    // as 4. Double tap goes to 2 from any level below 1.5 (0.7 or
                                    // 1.2 gives 2) and back to 1 from 1.5 or more.
                                    LazyColumn(
                                        state = listState,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .pinchZoom(
                                                onZoom = { factor, _ ->
                                                    zoomLevel = (zoomLevel * factor).coerceIn(0.5f, 4f)
                                                },
                                                onDoubleTap = {
                                                    zoomLevel = if (zoomLevel < 1.5f) 2f else 1f
                                                },
                                            )
                                            .padding(
                                                start = Dimens.spaceMedium,
                                                end = Dimens.spaceMedium,
                                                top = Dimens.spaceSmall,
                                                bottom = Dimens.spaceSmall,
                                            ),
                                    ) {
                                        // Keys are list positions, and the same index is passed to
                                        // the highlight helpers. A match is marked current only
                                        // when its elementIndex equals this position.
                                        itemsIndexed(
                                            items = state.elements,
                                            key = { index, _ -> index },
                                        ) { index, element ->
                                            when (element) {
                                                is DocxElement.Heading -> {
                                                    // Level 1 maps to 22sp and level 2 to 20sp. Every
                                                    // other level, including 0 or anything above 2,
                                                    // falls back to 18sp.
                                                    val baseSize = when (element.level) {
                                                        1 -> 22.sp
                                                        2 -> 20.sp
                                                        else -> 18.sp
                                                    }
                                                    // The heading size is scaled by the zoom, so a level
                                                    // 2 heading at zoom 1.5 is 20 × 1.5 = 30sp. This
                                                    // explicit fontSize overrides the size from
                                                    // headlineSmall.
                                                    val fontSize = baseSize * zoomLevel
                                                    // Heading text goes through highlightText, which
                                                    // takes a plain String. Paragraphs, list items and
                                                    // cells use the AnnotatedString version so their own
                                                    // styles are kept.
                                                    Text(
                                                        text = highlightText(
                                                            element.text, index, state.searchQuery,
                                                            currentMatch,
                                                            syntaxColors.searchHighlight,
                                                            syntaxColors.searchHighlightCurrent
                                                        ),
                                                        style = MaterialTheme.typography.headlineSmall,
                                                        color = MaterialTheme.colorScheme.onSurface,
                                                        fontWeight = FontWeight.Bold,
                                                        fontSize = fontSize,
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .padding(
                                                                vertical = Dimens.spaceSmall,
                                                            ),
                                                    )
                                                }

                                                is DocxElement.Paragraph -> {
                                                    // Body text starts at 14sp and scales with zoom, so
                                                    // zoom 2 gives 28sp.
                                                    val fontSize = (14f * zoomLevel).sp
                                                    // The line height of 22sp is scaled by the same
                                                    // factor (44sp at zoom 2), so the spacing between
                                                    // lines stays in proportion to the text size.
                                                    Text(
                                                        text = highlightAnnotatedText(
                                                            element.text, index, state.searchQuery,
                                                            currentMatch,
                                                            syntaxColors.searchHighlight,
                                                            syntaxColors.searchHighlightCurrent
                                                        ),
                                                        style = MaterialTheme.typography.bodyMedium.copy(
                                                            lineHeight = 22.sp * zoomLevel,
                                                        ),
                                                        color = MaterialTheme.colorScheme.onSurface,
                                                        fontSize = fontSize,
                                                    )
                                                }

                                                is DocxElement.ListItem -> {
                                                    // The bullet and the text share a Row aligned to the
                                                    // top. The text has weight 1, so it wraps within the
                                                    // width left after the bullet and the bullet stays
                                                    // on its first line.
                                                    Row(verticalAlignment = Alignment.Top) {
                                                        Text(
                                                            text = "${Dimens.dot} ",
                                                            color = MaterialTheme.colorScheme.primary,
                                                            fontSize = (14f * zoomLevel).sp,
                                                        )
                                                        Text(
                                                            text = highlightAnnotatedText(
                                                                element.text, index, state.searchQuery,
                                                                currentMatch,
                                                                syntaxColors.searchHighlight,
                                                                syntaxColors.searchHighlightCurrent
                                                            ),
                                                            color = MaterialTheme.colorScheme.onSurface,
                                                            fontSize = (14f * zoomLevel).sp,
                                                            modifier = Modifier.weight(1f),
                                                        )
                                                    }
                                                }

                                                is DocxElement.Table -> {
                                                    // The table gets its own list index, so highlighting
                                                    // inside cells can match the current search match's
                                                    // element index.
                                                    DocxTableCard(
                                                        table = element,
                                                        elementIndex = index,
                                                        searchQuery = state.searchQuery,
                                                        currentMatch = currentMatch,
                                                        highlightColor = syntaxColors.searchHighlight,
                                                        currentHighlightColor = syntaxColors.searchHighlightCurrent,
                                                        zoomLevel = zoomLevel,
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // Быстрая прокрутка перетаскиванием
                                    DraggableFastScrollBar(
                                        listState = listState,
                                        totalItems = state.elements.size,
                                        modifier = Modifier.align(Alignment.CenterEnd),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Карточка таблицы для DOCX — горизонтально прокручиваемая.
 */
@Composable
internal fun DocxTableCard(
    table: DocxElement.Table,
    elementIndex: Int,
    searchQuery: String,
    currentMatch: DocxSearchMatch?,
    highlightColor: Color,
    currentHighlightColor: Color,
    zoomLevel: Float,
    modifier: Modifier = Modifier,
) {
    // Draws a table as a bordered card whose rows scroll sideways. The first row is styled as a
    // header, and every cell has the same zoom-scaled width. Thin dividers separate rows, and each
    // cell goes through highlightAnnotatedText with the table's element index.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.tableSpacing)
            .testTag("docx_table_card"),
        shape = RoundedCornerShape(Dimens.tableCornerRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
        // Явная граница таблицы
        border = BorderStroke(width = Dimens.tableBorderWidth, color = MaterialTheme.colorScheme.outline),
    ) {
        // Horizontal scroll is applied inside the card, so rows wider than the screen scroll while
        // the card keeps the list's width. The scroll position is remembered per card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            // The cell padding is applied here around the whole table and again around each cell.
            Column(modifier = Modifier.padding(Dimens.tableCellPadding)) {
                // Row 0 is always treated as the header: bold text on surfaceVariant. This holds
                // even when the first row holds ordinary data, and a one-row table is all header.
                table.rows.forEachIndexed { rowIdx, row ->
                    val isHeader = rowIdx == 0
                    // Фон строки: заголовок выделен
                    val rowBg = if (isHeader) {
                        MaterialTheme.colorScheme.surfaceVariant
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                    // The background is applied before the vertical padding, so the header colour
                    // also fills the padded space.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(rowBg)
                            .padding(vertical = Dimens.spaceSmall),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each cell is half of jumpDialogWidth times the zoom wide, so a row of n
                        // cells is n times that. Rows with fewer cells simply end sooner. Every
                        // cell is passed the same elementIndex, and match offsets are counted from
                        // the start of that cell's own text.
                        row.forEach { cell ->
                            Box(
                                modifier = Modifier
                                    .width((Dimens.jumpDialogWidth / 2f) * zoomLevel)
                                    .padding(Dimens.tableCellPadding),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    text = highlightAnnotatedText(
                                        annotatedText = cell,
                                        elementIndex = elementIndex,
                                        searchQuery = searchQuery,
                                        currentMatch = currentMatch,
                                        highlightColor = highlightColor,
                                        currentHighlightColor = currentHighlightColor,
                                    ),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = (14f * zoomLevel).sp,
                                    fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                    // Разделитель между строками
                    if (rowIdx < table.rows.size - 1) {
                        // Dividers are drawn only between rows, so a 3-row table gets 2 and a
                        // one-row table gets none.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(Dimens.dividerThickness)
                                .background(MaterialTheme.colorScheme.outlineVariant),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Полоса поиска для DOCX.
 */
@Composable
private fun DocxSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    matchesCount: Int,
    currentMatchIndex: Int,
    onPrevMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A stateless bar: the query, match count and index come from the caller, and every action is
    // reported through callbacks.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("docx_search_bar"),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shadowElevation = Dimens.elevationLow,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSmall),
        ) {
            // The field shows the query passed in and reports each edit through onQueryChange, so
            // typed text appears only once the caller supplies the new query.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f).testTag("docx_search_input"),
                placeholder = { Text("Поиск...", style = MaterialTheme.typography.bodyMedium) },
                singleLine = true,
                shape = RoundedCornerShape(Dimens.searchBarCorner),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                ),
            )

            // While the query is empty the counter and the arrow buttons are hidden, leaving only
            // the field and the close button.
            if (query.isNotEmpty()) {
                // The counter is 1-based. Index 0 of 5 matches passes 1 and 5 to the format
                // string, and zero matches shows the no-matches string instead.
                val counter = if (matchesCount > 0) {
                    stringResource(R.string.search_match_counter, currentMatchIndex + 1, matchesCount)
                } else {
                    stringResource(R.string.search_no_matches)
                }
                Text(
                    text = counter,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                )
                // The arrows are disabled when there are no matches, so the callbacks only fire
                // when a match exists to move to.
                IconButton(
                    onClick = onPrevMatch,
                    modifier = Modifier.size(Dimens.minTouchTarget),
                    enabled = matchesCount > 0,
                ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Пред.") }
                IconButton(
                    onClick = onNextMatch,
                    modifier = Modifier.size(Dimens.minTouchTarget),
                    enabled = matchesCount > 0,
                ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "След.") }
            }

            // The close button is always shown and calls the same toggle the top bar uses.
            IconButton(onClick = onClose, modifier = Modifier.size(Dimens.minTouchTarget)) {
                Icon(Icons.Filled.Close, contentDescription = "Закрыть")
            }
        }
    }
}

// ─── Вспомогательные функции ────────────────────────────────────────

/** Подсвечивает совпадения поиска в AnnotatedString, текущее совпадение — отдельным цветом. */
internal fun highlightAnnotatedText(
    annotatedText: AnnotatedString,
    elementIndex: Int,
    searchQuery: String,
    currentMatch: DocxSearchMatch?,
    highlightColor: Color,
    currentHighlightColor: Color,
): AnnotatedString {
    // A blank query, such as only spaces, returns the input object unchanged with no highlight
    // spans.
    if (searchQuery.isBlank()) return annotatedText
    val text = annotatedText.text
    // The builder starts from the original AnnotatedString, so its existing styles are kept and
    // the backgrounds are layered on top.
    val builder = AnnotatedString.Builder(annotatedText)
    var start = 0
    while (start < text.length) {
        // The search ignores case, so "Word" in the text matches the query "word".
        val matchIdx = text.indexOf(searchQuery, start, ignoreCase = true)
        if (matchIdx == -1) break
        // The current colour is used only when both the element index and the start offset equal
        // currentMatch. Every other occurrence gets the normal highlight colour.
        val bgColor = if (
            currentMatch != null &&
            currentMatch.elementIndex == elementIndex &&
            currentMatch.startIndex == matchIdx
        ) currentHighlightColor else highlightColor
        builder.addStyle(SpanStyle(background = bgColor), matchIdx, matchIdx + searchQuery.length)
        // The search continues after the end of the match, so matches never overlap. For example,
        // "aa" in "aaa" is found only at offset 0. The length is kept at one or more so each step
        // moves forward.
        start = matchIdx + searchQuery.length.coerceAtLeast(1)
    }
    return builder.toAnnotatedString()
}

/** Подсвечивает совпадения поиска в простом тексте. */
internal fun highlightText(
    text: String,
    elementIndex: Int,
    searchQuery: String,
    currentMatch: DocxSearchMatch?,
    highlightColor: Color,
    currentHighlightColor: Color,
): AnnotatedString {
    // Builds a fresh AnnotatedString from the plain text. Unlike the annotated version, it returns
    // a new object even when the query is blank.
    val builder = AnnotatedString.Builder(text)
    if (searchQuery.isBlank()) return builder.toAnnotatedString()
    var start = 0
    while (start < text.length) {
        // This uses the same case-insensitive scan as highlightAnnotatedText, continuing from the
        // end of the previous match.
        val matchIdx = text.indexOf(searchQuery, start, ignoreCase = true)
        if (matchIdx == -1) break
        // A match is marked current only when both the element index and its offset in this text
        // equal currentMatch.
        val bgColor = if (
            currentMatch != null &&
            currentMatch.elementIndex == elementIndex &&
            currentMatch.startIndex == matchIdx
        ) currentHighlightColor else highlightColor
        builder.addStyle(SpanStyle(background = bgColor), matchIdx, matchIdx + searchQuery.length)
        // Advancing by the query length keeps the matches non-overlapping; searching "ab" in
        // "abab" finds offsets 0 and 2.
        start = matchIdx + searchQuery.length.coerceAtLeast(1)
    }
    return builder.toAnnotatedString()
}
