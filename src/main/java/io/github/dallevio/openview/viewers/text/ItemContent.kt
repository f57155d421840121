/*
 * Draws one row of a lazy text list as a Compose function of the row scope and index. It reads the
 * line at that index, combines it with the search fields of the content state and the current
 * match line, and renders the result as styled text. The theme colours mark the search highlights.
 */
package io.github.dallevio.openview.viewers.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.SyntaxColors

/** Renders one text line with its search highlights. */
private class ItemContent(
    private val items: List<Any>,
    private val state: TextUiState,
    private val currentMatchLine: Int,
    private val syntaxColors: SyntaxColors,
    private val effectiveFontSizeSp: Float,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a String and the state must be Content; otherwise these casts throw
        // ClassCastException.
        val text = items[index] as String
        val content = state as TextUiState.Content
        // The current match line comes from the constructor, while the query, match list and
        // current match index come from the state.
        val annotated =
            buildAnnotatedLine(
                lineText = text,
                lineIndex = index,
                searchQuery = content.searchQuery,
                currentMatchLine = currentMatchLine,
                currentMatchIndex = content.currentMatchIndex,
                searchMatches = content.searchMatches,
                highlightColor = syntaxColors.searchHighlight,
                currentHighlightColor = syntaxColors.searchHighlightCurrent,
            )
        // Line height scales with font size, so 16f gives 22.4sp.
        Text(
            text = annotated,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = Dimens.spaceNone),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = effectiveFontSizeSp.sp,
            lineHeight = (effectiveFontSizeSp * 1.4f).sp,
        )
    }
}
