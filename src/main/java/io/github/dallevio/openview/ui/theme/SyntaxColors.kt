/*
 * Groups colors for highlighted code tokens, the line-number gutter, and normal versus current
 * search matches.
 */
package io.github.dallevio.openview.ui.theme

import androidx.compose.ui.graphics.Color

data class SyntaxColors(
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val gutterBackground: Color,
    val gutterText: Color,
    val searchHighlight: Color,
    val searchHighlightCurrent: Color
)
