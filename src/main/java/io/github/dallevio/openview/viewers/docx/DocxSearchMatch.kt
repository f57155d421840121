/*
 * A search hit, given as an element index plus a start offset and a length.
 */
package io.github.dallevio.openview.viewers.docx

data class DocxSearchMatch(val elementIndex: Int, val startIndex: Int, val length: Int)
