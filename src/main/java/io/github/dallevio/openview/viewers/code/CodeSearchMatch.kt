/*
 * Holds one search hit's position in the text: a line index, a character offset and a length.
 */
package io.github.dallevio.openview.viewers.code

data class CodeSearchMatch(
    val lineIndex: Int,
    val charIndex: Int,
    val length: Int
)
