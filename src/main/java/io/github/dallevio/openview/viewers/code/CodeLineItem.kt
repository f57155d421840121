/*
 * Renders one numbered row of a code viewer inside a lazy list, taking the line text from items by
 * its zero-based index. A gutter box shows the one-based line number right-aligned, with a divider
 * drawn along its right edge, and a content box beside it shows the line's highlighted text. Both
 * texts share one line height derived from effectiveFontSizeSp, so numbers and code stay level.
 * When word wrap is off, every row scrolls with the one horizontalScrollState passed in, so all
 * lines move sideways together.
 */
package io.github.dallevio.openview.viewers.code

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.SyntaxColors

internal class CodeLineItem(
    val items: List<String>,
    val gutterWidth: Dp,
    val syntaxColors: SyntaxColors,
    val state: CodeUiState.Content,
    val horizontalScrollState: ScrollState,
    val effectiveFontSizeSp: Float,
    val gutterFontSizeSp: TextUnit,
    val currentMatchLine: Int
) {
    /**
     * Called once per list position; index must be within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val line = items[index]
        val lineNum = index + 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Read outside the draw lambda so the remembered lambda below is rebuilt only when
            // this color changes.
            val dividerColor = MaterialTheme.colorScheme.outlineVariant
            Box(
                modifier = Modifier.width(gutterWidth)
                    .background(syntaxColors.gutterBackground)
                    .drawBehind(remember<DrawScope.() -> Unit>(dividerColor) {
                        {
                            // Vertical separator along the gutter's right edge
                            drawLine(
                                color = dividerColor,
                                start = Offset(size.width, 0f),
                                end = Offset(size.width, size.height),
                                strokeWidth = Dimens.dividerThickness.toPx()
                            )
                        }
                    })
                    .padding(start = Dimens.spaceExtraSmall, end = Dimens.codeGutterPadding),
                contentAlignment = Alignment.TopEnd
            ) {
                // Uses the same 1.4 multiplier as the code text: at 14 sp both lines are 19.6 sp
                // tall, so the number lines up with the first visual line of its row even when the
                // gutter font is smaller.
                Text(
                    text = lineNum.toString(),
                    fontSize = gutterFontSizeSp,
                    lineHeight = (effectiveFontSizeSp * 1.4f).sp,
                    fontFamily = FontFamily.Monospace,
                    color = syntaxColors.gutterText,
                    textAlign = TextAlign.End
                )
            }
            // Both branches take the width left after the gutter; only the unwrapped branch adds
            // horizontal scrolling, so long lines extend past the screen instead of breaking.
            Box(
                modifier = (if (state.wordWrap) Modifier
                    .weight(1f)
                else Modifier
                    .weight(1f)
                    .horizontalScroll(horizontalScrollState))
                    .padding(horizontal = Dimens.spaceSmall),
                contentAlignment = Alignment.TopStart
            ) {
                // The highlighted string is cached and rebuilt only when the line text, search
                // query, current match index or colors change.
                val highlighted = remember(line, state.searchQuery, state.currentMatchIndex, syntaxColors) {
                    highlightCodeLine(
                        line,
                        index,
                        syntaxColors,
                        state.searchQuery,
                        currentMatchLine,
                        state.currentMatchIndex,
                        state.searchMatches
                    )
                }
                // This color applies to any text that the highlighted string does not color
                // through its own spans.
                Text(
                    text = highlighted,
                    fontSize = effectiveFontSizeSp.sp,
                    lineHeight = (effectiveFontSizeSp * 1.4f).sp,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
    }
}
