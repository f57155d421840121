package io.github.dallevio.openview.viewers.text

/** A single search match: line index, character offset within the line, and match length. */
data class TextSearchMatch(val lineIndex: Int, val charIndex: Int, val length: Int)
