/*
 * Holds a color and a matching container color for each of four file categories.
 */
package io.github.dallevio.openview.ui.theme

import androidx.compose.ui.graphics.Color

data class FileTypeColors(
    val pdf: Color,
    val pdfContainer: Color,
    val word: Color,
    val wordContainer: Color,
    val text: Color,
    val textContainer: Color,
    val code: Color,
    val codeContainer: Color
)
