/*
 * Renders one document element as a lazy list item, choosing a layout by element kind. Every font
 * size and line height is multiplied by the shared zoom factor. It is read through `floatValue`
 * during composition, so a zoom change recomposes visible items. Each text path passes the item
 * index, the search query and the current match to a highlight helper, so search hits get the
 * normal or current-match colour. `state` must be `DocxUiState.Content`; any other state throws
 * `ClassCastException` at the casts.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.SyntaxColors

/**
 * Plays the role of the item-content lambda of a lazy list, holding the items, state, match,
 * colours and zoom state it reads.
 */
private class DocxItemContent(
    private val items: List<DocxElement>,
    private val state: DocxUiState,
    private val currentMatch: DocxSearchMatch?,
    private val syntaxColors: SyntaxColors,
    private val zoomFactorState: MutableFloatState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must lie within `items`; it comes from the lazy list, which should size itself
        // to `items`.
        when (val element = items[index]) {
            is DocxElement.Heading -> {
                // For example, level 1 at zoom 1.5 gives 24 × 1.5 = 36sp; level 3, or any other
                // level, falls to 18sp.
                val fontSize = when (element.level) {
                    1 -> (24 * zoomFactorState.floatValue).sp
                    2 -> (20 * zoomFactorState.floatValue).sp
                    else -> (18 * zoomFactorState.floatValue).sp
                }
                // Top spacing follows the same level split, while the bottom is always
                // `spaceSmall`.
                val padding = when (element.level) {
                    1 -> Dimens.heading1Spacing
                    2 -> Dimens.heading2Spacing
                    else -> Dimens.heading3Spacing
                }
                // Headings are highlighted with `highlightText`, while paragraphs and list items
                // use `highlightAnnotatedText`.
                Text(
                    text = highlightText(
                        element.text,
                        index,
                        (state as DocxUiState.Content).searchQuery,
                        currentMatch,
                        syntaxColors.searchHighlight,
                        syntaxColors.searchHighlightCurrent,
                    ),
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.fillMaxWidth().padding(top = padding, bottom = Dimens.spaceSmall),
                )
            }

            is DocxElement.Paragraph -> {
                // The 16sp font and 24sp line height scale by the same factor, so their 1.5 ratio
                // holds at every zoom.
                Text(
                    text = highlightAnnotatedText(
                        element.text,
                        index,
                        (state as DocxUiState.Content).searchQuery,
                        currentMatch,
                        syntaxColors.searchHighlight,
                        syntaxColors.searchHighlightCurrent,
                    ),
                    fontSize = (16 * zoomFactorState.floatValue).sp,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.paragraphSpacing),
                    lineHeight = (24 * zoomFactorState.floatValue).sp,
                )
            }

            is DocxElement.ListItem ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.listItemSpacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bullet is sized slightly larger than body text and coloured with the
                    // theme primary.
                    Text(
                        text = Dimens.dot,
                        fontSize = (18 * zoomFactorState.floatValue).sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = Dimens.spaceSmall),
                    )
                    // `weight(1f)` gives the text the width left after the bullet, so wrapped
                    // lines stay indented past it.
                    Text(
                        text = highlightAnnotatedText(
                            element.text,
                            index,
                            (state as DocxUiState.Content).searchQuery,
                            currentMatch,
                            syntaxColors.searchHighlight,
                            syntaxColors.searchHighlightCurrent,
                        ),
                        fontSize = (16 * zoomFactorState.floatValue).sp,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f),
                        lineHeight = (24 * zoomFactorState.floatValue).sp,
                    )
                }

            is DocxElement.Table ->
                DocxTableCard(element, index, (state as DocxUiState.Content).searchQuery, currentMatch, syntaxColors.searchHighlight, syntaxColors.searchHighlightCurrent, zoomFactorState.floatValue)
        }
    }
}
