/*
 * Shows a text file as numbered, syntax-coloured lines with search, word wrap and pinch zoom. The
 * screen watches the shared open-file session, hands each Ready file to CodeViewerViewModel, and
 * renders whichever Loading, Content or Error state the view model publishes. Wrap, search query,
 * match list and current match live in the view model, so button presses and typing here only call
 * its methods and wait for a new state. Each line is coloured by highlightCodeLine, which lays
 * syntax colours and then search backgrounds over the raw text. CodeSearchBar holds no state and
 * only reports input upward.
 */
package io.github.dallevio.openview.viewers.code

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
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
 * Screen entry point. It reads two state flows, the open-file session and the view model's UI
 * state, and draws only from their latest values. Zoom and sideways scroll are the only state kept
 * locally in composition.
 */
@Composable
fun CodeViewerScreen(
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CodeViewerViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Both flows are collected with the lifecycle, so collection pauses while the screen is not at
    // least started and resumes with the latest value.
    val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Previous and next bring the current match's line into view.
    val scrollToMatch = rememberScrollToMatch(listState) {
        (viewModel.uiState.value as? CodeUiState.Content)?.run { searchMatches.getOrNull(currentMatchIndex)?.lineIndex }
    }

    // Keyed on the session state, so the effect restarts whenever that state changes. It calls
    // loadFile only when the new state is Ready. Other session states leave the current UI state
    // as it is.
    LaunchedEffect(sessionState) {
        val state = sessionState
        if (state is OpenFileSessionState.Ready) {
            viewModel.loadFile(
                context = context,
                uri = state.fileInfo.uri,
                fileName = state.fileInfo.displayName,
                sizeBytes = state.fileInfo.sizeBytes,
            )
        }
    }

    // The top bar title is the file name once content exists, and a generic code title while
    // loading or after an error.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            val title = when (val current = uiState) {
                is CodeUiState.Content -> current.fileName
                else -> stringResource(R.string.viewer_title_code)
            }
            OpenViewTopAppBar(
                title = title,
                showBackButton = true,
                onNavigateUp = onNavigateUp,
                actions = {
                    if (uiState is CodeUiState.Content) {
                        // uiState is a delegated property, so Kotlin cannot smart-cast it after
                        // the is-check and an explicit cast is needed. The check on the line above
                        // keeps the cast from failing.
                        val content = uiState as CodeUiState.Content
                        IconButton(
                            onClick = { viewModel.toggleWordWrap() },
                            modifier = Modifier
                                .size(Dimens.minTouchTarget)
                                .testTag("code_action_word_wrap"),
                        ) {
                            // The wrap icon takes the primary colour while word wrap is on, so the
                            // toggle shows its state.
                            Icon(
                                imageVector = Icons.Default.WrapText,
                                contentDescription = stringResource(R.string.action_wrap_text),
                                modifier = Modifier.size(Dimens.iconSizeMedium),
                                tint = if (content.wordWrap) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                            )
                        }

                        IconButton(
                            onClick = { viewModel.toggleSearch() },
                            modifier = Modifier
                                .size(Dimens.minTouchTarget)
                                .testTag("code_action_search"),
                        ) {
                            // Likewise tinted primary while the search bar is open.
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
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Binding the state to a local val takes one snapshot for the whole when and allows
            // smart casts in each branch.
            when (val state = uiState) {
                is CodeUiState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(Dimens.heroIconSize),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                is CodeUiState.Content -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The search bar is shown only while search is open. Prev/next go through
                        // scrollToMatch, which runs the view model step and then scrolls to the
                        // new match line.
                        if (state.isSearchOpen) {
                            CodeSearchBar(
                                query = state.searchQuery,
                                onQueryChange = { viewModel.updateSearchQuery(it) },
                                matchCount = state.searchMatches.size,
                                currentMatchIndex = state.currentMatchIndex,
                                onPrevMatch = { scrollToMatch(viewModel::prevMatch) },
                                onNextMatch = { scrollToMatch(viewModel::nextMatch) },
                                onCloseSearch = { viewModel.toggleSearch() },
                            )
                        }
                        // The label under the bar shows the detected language and text encoding
                        // from the content state.
                        Text(
                            text = stringResource(R.string.code_language_label, state.language, state.encoding),
                            modifier = Modifier.padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceExtraSmall),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        // An empty file gets a message card instead of the list, so no gutter or
                        // scroll bar is built for zero lines.
                        if (state.isEmpty) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(Dimens.spaceLarge),
                                contentAlignment = Alignment.Center,
                            ) {
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(Dimens.spaceMedium),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                    shape = RoundedCornerShape(Dimens.cornerLarge),
                                    elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationLow),
                                ) {
                                    ComposableSingletonsCodeViewerScreen.emptyFileMessage(this)
                                }
                            }
                        } else {
                            // The zoom factor is remembered only inside this branch. If the file
                            // becomes empty or the state leaves Content, it is dropped and comes
                            // back at 1.
                            val fontScale = remember { mutableFloatStateOf(1f) }
                            val fontScaleValue = fontScale.floatValue

                            // The effect runs on first composition and again each time the zoom
                            // factor changes, since a new font size reflows every line.
                            LaunchedEffect(fontScaleValue) {
                                listState.restoreListPosition()
                            }

                            val baseFontSize = state.fontSizeSp
                            // The zoom factor is itself clamped to 0.5..4, but the final size is
                            // clamped again. For example, a 14 sp base at factor 4 gives 56, cut
                            // to 48. The same base at 0.5 gives 7, raised to 8.
                            val scaledFontSize = (baseFontSize * fontScale.floatValue).coerceIn(8f, 48f)
                            val syntaxColors = OpenViewTheme.syntaxColors
                            // -1 marks "no current match line" when the index is out of range,
                            // such as -1 or any index while the match list is empty.
                            // highlightCodeLine then gives no line the current-match style.
                            val currentMatchLine = if (state.currentMatchIndex in state.searchMatches.indices) {
                                state.searchMatches[state.currentMatchIndex].lineIndex
                            } else {
                                -1
                            }
                            // Without word wrap the whole list scrolls sideways, so all lines move
                            // together and the widest line on screen sets how far.
                            val scrollState = rememberScrollState()
                            val density = LocalDensity.current
                            val textMeasurer = rememberTextMeasurer()
                            // Digit count comes from the larger of lines loaded and the total line
                            // count, so the gutter does not widen as more lines arrive. For
                            // example, 950 loaded of 12000 total gives 5 digits.
                            val maxDigits = maxOf(state.lines.size, state.totalLines.coerceAtLeast(1)).toString().length
                            // Files of under ten lines still get a two-digit gutter, so it is
                            // never narrower than "99".
                            val digits = maxDigits.coerceAtLeast(2)
                            // Line numbers are drawn at 85% of the code size, for example 11.9 sp
                            // next to 14 sp code.
                            val gutterTextSp = (0.85f * scaledFontSize).sp
                            // The gutter font is monospace, so a string of nines has the width of
                            // any number with that many digits.
                            val sampleNumber = remember(digits) { "9".repeat(digits) }
                            // Gutter wide enough for the widest line number, plus padding.
                            val gutterWidth = remember(digits, gutterTextSp, density) {
                                val measured = textMeasurer.measure(
                                    text = sampleNumber,
                                    style = TextStyle(
                                        fontSize = gutterTextSp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                )
                                // Measured pixels are turned into dp using the current density. 12
                                // dp of padding is added, with a 24 dp minimum. Because the result
                                // is remembered on digits, size and density, it is recomputed only
                                // when one of those changes.
                                with(density) { (measured.size.width.toDp() + 12.dp).coerceAtLeast(24.dp) }
                            }

                            // The Box stacks the fast scroll bar over the list.
                            Box(modifier = Modifier.fillMaxSize()) {
                                // The horizontal scroll modifier is attached only when wrap is
                                // off. With wrap on, lines stay within the screen width.
                                LazyColumn(
                                    state = listState,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .then(if (state.wordWrap) Modifier else Modifier.horizontalScroll(scrollState))
                                        .pinchZoom(
                                            onZoom = { zoom, _ ->
                                                fontScale.floatValue = (fontScale.floatValue * zoom).coerceIn(0.5f, 4f)
                                            },
                                            onDoubleTap = {
                                                fontScale.floatValue = if (fontScale.floatValue < 1.5f) 2f else 1f
                                            },
                                        ),
                                ) {
                                    // Items are keyed by position, so a line keeps its key when
                                    // more lines are appended after it.
                                    itemsIndexed(state.lines, key = { index, _ -> index }) { index, line ->
                                        val highlighted = remember(index, line, state.searchQuery, state.currentMatchIndex, state.searchMatches) {
                                            highlightCodeLine(
                                                lineText = line,
                                                lineIndex = index,
                                                syntaxColors = syntaxColors,
                                                searchQuery = state.searchQuery,
                                                currentMatchLine = currentMatchLine,
                                                currentMatchIndex = state.currentMatchIndex,
                                                searchMatches = state.searchMatches,
                                            )
                                        }

                                        // Each row puts a fixed-width number gutter beside the
                                        // line text.
                                        Row(modifier = Modifier.fillMaxWidth()) {
                                            Box(
                                                modifier = Modifier
                                                    .width(gutterWidth)
                                                    // Held at the left edge, over the code, while
                                                    // the lines scroll sideways.
                                                    .offset { IntOffset(if (state.wordWrap) 0 else scrollState.value, 0) }
                                                    .zIndex(1f)
                                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                                contentAlignment = Alignment.TopEnd,
                                            ) {
                                                // Line numbers are shown one-based. They share the
                                                // code's line height, so a number lines up with the
                                                // first visual row of its line even when the line
                                                // wraps.
                                                Text(
                                                    text = "${index + 1}",
                                                    modifier = Modifier.padding(horizontal = Dimens.spaceExtraSmall, vertical = 1.dp),
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    fontFamily = FontFamily.Monospace,
                                                    fontSize = gutterTextSp,
                                                    lineHeight = (scaledFontSize * 1.4f).sp,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Clip,
                                                )
                                            }
                                            // With word wrap on, long lines wrap. With it off,
                                            // they run on and the list scrolls sideways.
                                            Text(
                                                text = highlighted,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .testTag("code_line_$index")
                                                    .padding(horizontal = Dimens.spaceExtraSmall, vertical = 1.dp),
                                                style = TextStyle(
                                                    fontFamily = FontFamily.Monospace,
                                                    fontSize = scaledFontSize.sp,
                                                    lineHeight = (scaledFontSize * 1.4f).sp,
                                                ),
                                                softWrap = state.wordWrap,
                                                overflow = TextOverflow.Clip,
                                            )
                                        }
                                    }
                                    // While the view model reports the load as incomplete, one
                                    // extra footer item follows the lines.
                                    if (!state.isFullLoadComplete) {
                                        item {
                                            ComposableSingletonsCodeViewerScreen.loadMoreFooter(this)
                                        }
                                    }
                                }

                                // The scroll bar is told only the line count, so the footer item
                                // is not counted.
                                DraggableFastScrollBar(
                                    listState = listState,
                                    totalItems = state.lines.size,
                                    modifier = Modifier.align(Alignment.CenterEnd),
                                )
                            }
                        }
                    }
                }

                is CodeUiState.Error -> {
                    // Errors replace the whole content area. The error view's only action is
                    // navigating back.
                    ViewerErrorView(
                        message = state.message,
                        onNavigateUp = onNavigateUp,
                    )
                }
            }
        }
    }
}

/**
 * Stateless search row. The caller supplies the query, match count and current index, and receives
 * every edit and button press as a callback.
 */
@Composable
fun CodeSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    matchCount: Int,
    currentMatchIndex: Int,
    onPrevMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onCloseSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = Dimens.elevationLow,
        shadowElevation = Dimens.elevationLow,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceMedium, vertical = Dimens.spaceSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the field take all width left after the counter and buttons.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .height(Dimens.searchBarHeight)
                    .testTag("code_search_query_input"),
                placeholder = ComposableSingletonsCodeViewerScreen.searchPlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(Dimens.searchBarCorner),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )

            Spacer(modifier = Modifier.width(Dimens.spaceSmall))

            // With an empty query there is nothing to count or step through, so only the field and
            // close button show.
            if (query.isNotEmpty()) {
                // The counter is one-based. For example, index 2 with 7 matches is passed as 3 and
                // 7 to the string resource. Zero matches shows a no-matches text instead.
                val counterText = if (matchCount > 0) {
                    stringResource(R.string.search_match_counter, currentMatchIndex + 1, matchCount)
                } else {
                    stringResource(R.string.search_no_matches)
                }
                Text(
                    text = counterText,
                    modifier = Modifier.padding(horizontal = Dimens.spaceSmall),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )

                // Both step buttons stay visible but are disabled when there are no matches.
                IconButton(
                    onClick = onPrevMatch,
                    modifier = Modifier
                        .size(Dimens.minTouchTarget)
                        .testTag("code_search_prev_button"),
                    enabled = matchCount > 0,
                ) {
                    ComposableSingletonsCodeViewerScreen.searchPreviousIcon()
                }
                IconButton(
                    onClick = onNextMatch,
                    modifier = Modifier
                        .size(Dimens.minTouchTarget)
                        .testTag("code_search_next_button"),
                    enabled = matchCount > 0,
                ) {
                    ComposableSingletonsCodeViewerScreen.searchNextIcon()
                }
            }

            // Close is always shown, whether or not a query has been typed.
            IconButton(
                onClick = onCloseSearch,
                modifier = Modifier
                    .size(Dimens.minTouchTarget)
                    .testTag("code_search_close_button"),
            ) {
                ComposableSingletonsCodeViewerScreen.searchCloseIcon()
            }
        }
    }
}

/**
 * Builds one styled line. It appends the raw text once, adds at most one syntax pass (whole-line
 * comment, whole-line string, or per-token keywords and numbers), then layers search spans on top.
 * Styles are only added, never removed, so search backgrounds and bold overlay the syntax colours.
 */
internal fun highlightCodeLine(
    lineText: String,
    lineIndex: Int,
    syntaxColors: SyntaxColors,
    searchQuery: String,
    currentMatchLine: Int,
    currentMatchIndex: Int,
    searchMatches: List<CodeSearchMatch>,
): AnnotatedString {
    return buildAnnotatedString {
        append(lineText)

        // Classification looks at the trimmed line, so indentation does not matter. Only the first
        // and last characters are tested, never what lies between.
        val trimmed = lineText.trim()
        val isComment = trimmed.startsWith("//") || trimmed.startsWith("#") ||
                trimmed.startsWith("/*") || trimmed.startsWith("*")
        // A line counts as a string only when the whole trimmed line opens and closes with the
        // same quote kind, such as "abc" or 'x'. A quote in the middle of code does not match.
        val isString = (trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
                (trimmed.startsWith("'") && trimmed.endsWith("'"))

        if (isComment) {
            // The comment style covers the full untrimmed line, leading spaces included.
            addStyle(
                SpanStyle(color = syntaxColors.comment, fontStyle = FontStyle.Italic),
                0,
                lineText.length,
            )
        } else if (isString) {
            addStyle(SpanStyle(color = syntaxColors.string), 0, lineText.length)
        } else {
            // Split at boundaries around whitespace and punctuation, keeping every character.
            val words = lineText.split(Regex("(?=[\\s\\p{P}])|(?<=[\\s\\p{P}])"))
            // offset tracks where the current piece starts in lineText. This works because the
            // pieces, joined back, reproduce the line exactly.
            var offset = 0
            for (word in words) {
                val end = offset + word.length
                when {
                    // Keywords match exact pieces case-sensitively, so "Val" or "val2" are left
                    // plain.
                    isKeyword(word) -> {
                        // The span is added only when it lies inside the line text.
                        if (offset < lineText.length && end <= lineText.length) {
                            addStyle(
                                SpanStyle(color = syntaxColors.keyword, fontWeight = FontWeight.Bold),
                                offset, end,
                            )
                        }
                    }
                    // A number is any piece that parses as Int or Double. Because "." is
                    // punctuation, "3.14" arrives as 3, . and 14: the digits are coloured but the
                    // dot is not.
                    word.toIntOrNull() != null || word.toDoubleOrNull() != null -> {
                        if (offset < lineText.length && end <= lineText.length) {
                            addStyle(SpanStyle(color = syntaxColors.number), offset, end)
                        }
                    }
                }
                // Advance past the piece whether or not it was styled, so later offsets stay
                // aligned.
                offset = end
            }
        }

        // A blank query, even one made only of spaces, never highlights. The contains pre-check
        // skips the loop on lines without any occurrence.
        if (searchQuery.isNotBlank() && lineText.contains(searchQuery, ignoreCase = true)) {
            var startIndex = 0
            while (startIndex < lineText.length) {
                // Ignores case on lineText itself, so the offsets are its own even where a
                // lowercased character would take another length.
                val idx = lineText.indexOf(searchQuery, startIndex, ignoreCase = true)
                if (idx == -1) break
                // The current match is styled only when this is its line and its stored character
                // index equals this occurrence. Other hits on the same line get the normal
                // highlight.
                val isCurrentMatch = lineIndex == currentMatchLine && currentMatchIndex >= 0 &&
                    currentMatchIndex < searchMatches.size &&
                    searchMatches[currentMatchIndex].charIndex == idx
                val bg = if (isCurrentMatch) {
                    syntaxColors.searchHighlightCurrent
                } else {
                    syntaxColors.searchHighlight
                }
                val weight = if (isCurrentMatch) FontWeight.Bold else FontWeight.Normal
                addStyle(
                    SpanStyle(background = bg, fontWeight = weight),
                    idx,
                    idx + searchQuery.length,
                )
                // The search resumes after the whole hit, so hits never overlap. For example, "aa"
                // in "aaaa" is found at 0 and 2 only.
                startIndex = idx + searchQuery.length
            }
        }
    }
}

/**
 * Plain set lookup. Any language's keyword in the list is coloured in every file.
 */
private fun isKeyword(word: String): Boolean {
    return word in KEYWORDS
}

/**
 * One shared word list for several languages. Repeated entries collapse, since setOf keeps each
 * value once.
 */
private val KEYWORDS = setOf(
    "val", "var", "fun", "class", "object", "package", "import", "return",
    "if", "else", "when", "for", "while", "do", "break", "continue",
    "null", "true", "false", "this", "super",
    "def", "import", "from", "as", "class", "try", "except", "finally",
    "with", "lambda", "yield",
    "public", "private", "protected", "static", "final", "void",
    "int", "boolean", "float", "double",
    "const", "let", "function", "async", "await", "export", "default",
    "type", "struct", "enum",
)
