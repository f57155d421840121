/*
 * A closed set of document blocks: styled paragraphs and list items, plain-text headings with a
 * level, and tables whose rows hold styled cells.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.ui.text.AnnotatedString

sealed interface DocxElement {
    data class Paragraph(val text: AnnotatedString) : DocxElement
    data class Heading(val text: String, val level: Int) : DocxElement
    data class Table(val rows: List<List<AnnotatedString>>) : DocxElement
    data class ListItem(val text: AnnotatedString, val indentLevel: Int = 0) : DocxElement
}
