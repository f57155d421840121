/*
 * Opens a Word file from a content URI on the IO dispatcher, finds the word/document.xml entry in
 * its zip stream and pull-parses it into a flat list of headings, paragraphs, list items and
 * tables, published through a StateFlow. The state moves from Loading to Content or Error, and the
 * zoom, search and match-navigation methods return without change unless the state is Content,
 * replacing it with a modified copy. The parsing helpers share one XmlPullParser. Each helper is
 * entered just after its start tag and reads until the matching end tag by counting depth, so
 * every caller decrements its own depth for the end tag the helper consumed. Search scans element
 * text case-insensitively and records the element index, offset and length of each hit.
 */
package io.github.dallevio.openview.viewers.docx

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Xml
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.xmlpull.v1.XmlPullParser

class DocxViewerViewModel : ViewModel() {

    /**
     * Starts as Loading, so the UI shows progress before loadDocx is called.
     */
    private val _uiState = MutableStateFlow<DocxUiState>(DocxUiState.Loading)
    val uiState: StateFlow<DocxUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "FileOpen"
    }

    fun loadDocx(context: Context, uri: Uri, fileName: String) {
        Log.d(TAG, "DocxViewerViewModel: start load DOCX uri=$uri, name=$fileName")
        viewModelScope.launch {
            _uiState.value = DocxUiState.Loading
            withContext(Dispatchers.IO) {
                // The size is used only in the log line, and -1 stands for a null descriptor or
                // any failure to stat it.
                val fileSize: Long =
                    try {
                        context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1
                    } catch (e: Exception) {
                        -1
                    }
                Log.d(TAG, "FileOpen: starting load DOCX uri=$uri, name=$fileName, size=$fileSize bytes")
                val zipEntryNames = mutableListOf<String>()
                try {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    // A missing stream is treated like an archive without word/document.xml
                    val elements = inputStream?.use { stream ->
                        ZipInputStream(stream).use { zip ->
                            var parsed: List<DocxElement>? = null
                            // Entries are visited in stream order and the loop stops at the first
                            // one that matches, so later duplicates are never read.
                            var entry = zip.nextEntry
                            while (entry != null) {
                                val entryName = entry.name
                                zipEntryNames.add(entryName)
                                // Normalizing lets names such as "Word\Document.xml" match, and
                                // the endsWith test also accepts the entry under an extra folder,
                                // e.g. "docs/word/document.xml".
                                val normalized = entryName.trim().lowercase().replace('\\', '/')
                                if (normalized == "word/document.xml" || normalized.endsWith("/word/document.xml")) {
                                    Log.d(TAG, "FileOpen: found word/document.xml in zip stream")
                                    // The zip stream yields only the current entry's bytes here,
                                    // so the parser sees just document.xml; break skips closeEntry
                                    // because the enclosing use blocks close the whole stream.
                                    parsed = parseDocumentXml(zip)
                                    break
                                }
                                zip.closeEntry()
                                entry = zip.nextEntry
                            }
                            // Null when no entry matched. A null input stream also leaves elements
                            // null, and both cases lead to the Error branch below.
                            parsed
                        }
                    }
                    Log.d(TAG, "FileOpen: zip entries checked (${zipEntryNames.size}): ${zipEntryNames.take(15)}")
                    // A parsed but empty list still becomes Content, flagged isEmpty, rather than
                    // an error.
                    if (elements != null) {
                        val isEmpty = elements.isEmpty()
                        Log.d(TAG, "FileOpen: parsed ${elements.size} elements, isEmpty=$isEmpty for uri=$uri")
                        _uiState.value = DocxUiState.Content(
                            fileName = fileName,
                            elements = elements,
                            isEmpty = isEmpty,
                        )
                    } else {
                        Log.e(TAG, "FileOpen: word/document.xml not found in zip for uri=$uri, entries checked=${zipEntryNames.size}")
                        _uiState.value = DocxUiState.Error("This file does not appear to be a valid Word document.")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "FileOpen: exception parsing DOCX for uri=$uri, name=$fileName", e)
                    _uiState.value = DocxUiState.Error("This file does not appear to be a valid Word document.")
                }
            }
        }
    }

    fun setError(message: String) {
        _uiState.value = DocxUiState.Error(message)
    }

    fun setZoomScale(scale: Float) {
        val current = _uiState.value
        if (current !is DocxUiState.Content) return
        // Clamped to the 0.5 to 4 range, e.g. 5f becomes 4f and 0.2f becomes 0.5f.
        _uiState.value = current.copy(zoomScale = scale.coerceIn(0.5f, 4f))
    }

    fun toggleDoubleTapZoom() {
        val current = _uiState.value
        if (current !is DocxUiState.Content) return
        // Below 1.5 it jumps to 2, otherwise it resets to 1, e.g. 1.2 becomes 2 and 3 becomes 1.
        val next = if (current.zoomScale < 1.5f) 2f else 1f
        _uiState.value = current.copy(zoomScale = next)
    }

    fun toggleSearch() {
        val current = _uiState.value
        if (current !is DocxUiState.Content) return
        // Closing clears the query and matches, so reopening starts with an empty search; the
        // current index is reset either way.
        val isOpen = !current.isSearchOpen
        _uiState.value = current.copy(
            isSearchOpen = isOpen,
            searchQuery = if (isOpen) current.searchQuery else "",
            searchMatches = if (isOpen) current.searchMatches else emptyList(),
            currentMatchIndex = 0,
        )
    }

    fun updateSearchQuery(query: String) {
        val current = _uiState.value
        if (current !is DocxUiState.Content) return
        // A blank query is stored as typed so the field keeps its text, but it produces no
        // matches.
        if (query.isBlank()) {
            _uiState.value = current.copy(
                searchQuery = query,
                searchMatches = emptyList(),
                currentMatchIndex = 0,
            )
            return
        }
        // Matches come out ordered by element index and then by offset. All cells of a table share
        // the table's index and their offsets are relative to each cell's own text.
        val allMatches = mutableListOf<DocxSearchMatch>()
        current.elements.forEachIndexed { elementIndex, element ->
            when (element) {
                is DocxElement.Heading -> {
                    // Headings hold plain String text, while the other kinds search the text of
                    // their AnnotatedString.
                    findQueryOccurrences(element.text, query) { offset, length ->
                        allMatches.add(DocxSearchMatch(elementIndex, offset, length))
                    }
                }
                is DocxElement.Paragraph -> {
                    findQueryOccurrences(element.text.text, query) { offset, length ->
                        allMatches.add(DocxSearchMatch(elementIndex, offset, length))
                    }
                }
                is DocxElement.ListItem -> {
                    findQueryOccurrences(element.text.text, query) { offset, length ->
                        allMatches.add(DocxSearchMatch(elementIndex, offset, length))
                    }
                }
                is DocxElement.Table -> {
                    element.rows.forEach { row ->
                        row.forEach { cell ->
                            findQueryOccurrences(cell.text, query) { offset, length ->
                                allMatches.add(DocxSearchMatch(elementIndex, offset, length))
                            }
                        }
                    }
                }
            }
        }
        _uiState.value = current.copy(
            searchQuery = query,
            searchMatches = allMatches,
            currentMatchIndex = 0,
        )
    }

    private fun findQueryOccurrences(
        text: String,
        query: String,
        onMatch: (offset: Int, length: Int) -> Unit,
    ) {
        var index = 0
        while (index < text.length) {
            // Finds successive non-overlapping hits: "aaaa" with query "aa" reports offsets 0 and
            // 2.
            val found = text.indexOf(query, index, ignoreCase = true)
            if (found == -1) break
            onMatch(found, query.length)
            // coerceAtLeast(1) keeps the index advancing even for a zero-length query, so the loop
            // cannot spin in place.
            index = found + query.length.coerceAtLeast(1)
        }
    }

    fun nextMatch() {
        val current = _uiState.value
        if (current !is DocxUiState.Content || current.searchMatches.isEmpty()) return
        // Wraps forward, e.g. with 3 matches the index goes from 2 to 0.
        val next = (current.currentMatchIndex + 1) % current.searchMatches.size
        _uiState.value = current.copy(currentMatchIndex = next)
    }

    fun prevMatch() {
        val current = _uiState.value
        if (current !is DocxUiState.Content || current.searchMatches.isEmpty()) return
        // Adding the size first keeps the result non-negative, so index 0 with 3 matches goes to
        // 2.
        val prev = (current.currentMatchIndex - 1 + current.searchMatches.size) % current.searchMatches.size
        _uiState.value = current.copy(currentMatchIndex = prev)
    }

    // ── XML parsing ──────────────────────────────────────────────────────────

    internal fun parseDocumentXml(stream: InputStream): List<DocxElement> {
        val elements = mutableListOf<DocxElement>()
        val parser = Xml.newPullParser()
        // With namespaces off, names keep their prefix, such as "w:p", which is why every name
        // check strips everything up to the last colon.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, "UTF-8")

        // Each top-level p or tbl start tag is handed off; paragraphs inside a table are consumed
        // by parseTable, so they are not added twice.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name.substringAfterLast(':')) {
                "p" -> parseParagraph(parser)?.let { elements.add(it) }
                "tbl" -> parseTable(parser)?.let { elements.add(it) }
            }
        }
        return elements
    }

    private fun parseParagraph(parser: XmlPullParser): DocxElement? {
        val builder = AnnotatedString.Builder()
        var isHeading = false
        var isList = false
        var headingLevel = 1

        // Depth 1 accounts for the paragraph start tag the caller has already read.
        var depth = 1
        while (depth > 0) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG) { depth--; continue }
            if (event != XmlPullParser.START_TAG) continue
            depth++
            when (parser.name.substringAfterLast(':')) {
                "pStyle" -> {
                    val styleVal = getAttributeValue(parser, "val") ?: ""
                    when {
                        styleVal.startsWith("Heading", ignoreCase = true) -> {
                            isHeading = true
                            // Digits are pulled from the style name: "Heading3" gives 3,
                            // "Heading10" gives 10, coerced to 6, and a name with no digits gives
                            // 1.
                            headingLevel = styleVal.filter { it.isDigit() }.toIntOrNull()?.coerceIn(1, 6) ?: 1
                        }
                        styleVal.equals("Title", ignoreCase = true) -> {
                            isHeading = true
                            headingLevel = 1
                        }
                        styleVal.equals("Subtitle", ignoreCase = true) -> {
                            isHeading = true
                            headingLevel = 2
                        }
                    }
                }
                "numPr" -> isList = true
                "r" -> {
                    // parseRun reads through the run's end tag, which this loop would otherwise
                    // still expect.
                    parseRun(parser, builder)
                    // Balances the depth++ above, because the run's end tag will not be seen here.
                    depth-- // consumed "r"
                }
            }
        }

        val annotated = builder.toAnnotatedString()
        // Paragraphs with only whitespace are dropped.
        if (annotated.text.isBlank()) return null
        return when {
            // Headings keep only trimmed plain text, so run formatting inside them is lost.
            isHeading -> DocxElement.Heading(annotated.text.trim(), headingLevel)
            isList -> DocxElement.ListItem(annotated)
            else -> DocxElement.Paragraph(annotated)
        }
    }

    /**
     * Collects a run's formatting flags and text and appends them to the caller's builder as one
     * styled span.
     */
    private fun parseRun(parser: XmlPullParser, builder: AnnotatedString.Builder) {
        var isBold = false
        var isItalic = false
        var isUnderline = false
        var isStrikethrough = false
        val textBuilder = StringBuilder()

        var depth = 1
        while (depth > 0) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG) { depth--; continue }
            if (event != XmlPullParser.START_TAG) continue
            depth++
            when (parser.name.substringAfterLast(':')) {
                "b" -> {
                    // A bare b tag means bold, while a val of "0" or "false" turns it off. The
                    // same rule applies to italic and strike.
                    isBold = getAttributeValue(parser, "val")?.let { it != "0" && !it.equals("false", true) } ?: true
                }
                "i" -> {
                    isItalic = getAttributeValue(parser, "val")?.let { it != "0" && !it.equals("false", true) } ?: true
                }
                "u" -> {
                    // Any underline value other than "none" underlines, including styles such as
                    // double or wavy.
                    isUnderline = getAttributeValue(parser, "val")?.let { it != "none" } ?: true
                }
                "strike" -> {
                    isStrikethrough = getAttributeValue(parser, "val")?.let { it != "0" && !it.equals("false", true) } ?: true
                }
                "t" -> {
                    // Gathers every text event until the t element's own end tag, including text
                    // inside nested tags.
                    var tDepth = 1
                    while (tDepth > 0) {
                        val te = parser.next()
                        if (te == XmlPullParser.END_DOCUMENT) break
                        if (te == XmlPullParser.END_TAG) { tDepth--; continue }
                        if (te == XmlPullParser.TEXT) textBuilder.append(parser.text ?: "")
                        else if (te == XmlPullParser.START_TAG) tDepth++
                    }
                    // Balances the depth++ for t, whose end tag the inner loop consumed.
                    depth-- // consumed "t" start tag
                }
                "br" -> textBuilder.append("\n")
                "tab" -> textBuilder.append("    ")
            }
        }

        // A run with no text adds nothing, so formatting-only runs leave no empty spans.
        if (textBuilder.isEmpty()) return
        val decoration = when {
            // Both decorations are combined into one value, because a span holds a single
            // textDecoration.
            isUnderline && isStrikethrough -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
            isUnderline -> TextDecoration.Underline
            isStrikethrough -> TextDecoration.LineThrough
            else -> null
        }
        // Each run gets one span; null fields leave that attribute unset.
        builder.pushStyle(
            SpanStyle(
                fontWeight = if (isBold) FontWeight.Bold else null,
                fontStyle = if (isItalic) FontStyle.Italic else null,
                textDecoration = decoration,
            )
        )
        builder.append(textBuilder.toString())
        builder.pop()
    }

    private fun parseTable(parser: XmlPullParser): DocxElement? {
        val rows = mutableListOf<List<AnnotatedString>>()
        var depth = 1
        while (depth > 0) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG) { depth--; continue }
            if (event != XmlPullParser.START_TAG) continue
            depth++
            if (parser.name.substringAfterLast(':') == "tr") {
                val row = parseTableRow(parser)
                // Rows without any tc cells are skipped.
                if (row.isNotEmpty()) rows.add(row)
                depth-- // consumed "tr"
            }
        }
        // A table with no cell rows yields null and is not added.
        return if (rows.isEmpty()) null else DocxElement.Table(rows)
    }

    private fun parseTableRow(parser: XmlPullParser): List<AnnotatedString> {
        val cells = mutableListOf<AnnotatedString>()
        var depth = 1
        while (depth > 0) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG) { depth--; continue }
            if (event != XmlPullParser.START_TAG) continue
            depth++
            if (parser.name.substringAfterLast(':') == "tc") {
                // Empty cells are still added so column positions stay aligned across rows.
                cells.add(parseTableCell(parser))
                depth-- // consumed "tc"
            }
        }
        return cells
    }

    private fun parseTableCell(parser: XmlPullParser): AnnotatedString {
        val builder = AnnotatedString.Builder()
        var depth = 1
        while (depth > 0) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG) { depth--; continue }
            if (event != XmlPullParser.START_TAG) continue
            depth++
            if (parser.name.substringAfterLast(':') == "p") {
                // Blank paragraphs are skipped, and the remaining ones are joined with newlines;
                // heading text loses its styling here.
                parseParagraph(parser)?.let { para ->
                    val text = when (para) {
                        is DocxElement.Heading -> AnnotatedString(para.text)
                        is DocxElement.Paragraph -> para.text
                        is DocxElement.ListItem -> para.text
                        else -> AnnotatedString("")
                    }
                    // The newline goes in only between paragraphs, never before the first one.
                    if (builder.length > 0) builder.append("\n")
                    builder.append(text)
                }
                depth-- // consumed "p"
            }
        }
        return builder.toAnnotatedString()
    }

    /**
     * Matches an attribute by its local name, ignoring the prefix and case, and returns the first
     * one found.
     */
    private fun getAttributeValue(parser: XmlPullParser, localName: String): String? {
        for (i in 0 until parser.attributeCount) {
            if (parser.getAttributeName(i).substringAfterLast(':').equals(localName, ignoreCase = true)) {
                return parser.getAttributeValue(i)
            }
        }
        return null
    }
}
