/*
 * Reads a text file from a content Uri into a `CodeUiState` that the screen observes through a
 * StateFlow, and applies viewer actions (wrap, zoom, search) on top of that state. `loadFile`
 * works on the IO dispatcher. It first picks a charset from a BOM or from a strict UTF-8 trial
 * decode of the first 4 KB. It then either publishes every line at once or, above 2 MB, publishes
 * a first chunk and grows the list in batches. The wrap, zoom and search actions only act while
 * the state is `Content`, and each replaces it with a copy, so they can run during streaming.
 * Search scans the lines present when the query was set, and its result is dropped if the query
 * has changed by then.
 */
package io.github.dallevio.openview.viewers.code

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.dallevio.openview.data.settings.SettingsManager
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class CodeViewerViewModel : ViewModel() {

    companion object {
        private const val TAG = "FileOpen"
        /**
         * Compared strictly against the caller's `sizeBytes`, not the bytes actually read. A file
         * of exactly 2,097,152 bytes is still read whole, and an unknown size of 0 or less always
         * takes the whole-file path.
         */
        private const val LARGE_FILE_THRESHOLD_BYTES = 2 * 1024 * 1024L

        /**
         * Counts of lines, not bytes. Take a streamed file of 4,500 lines: it is published at
         * 1,000 lines, again at 3,000 after one full batch, and finally at 4,500 by the
         * end-of-file update.
         */
        private const val INITIAL_CHUNK_LINES = 1000
        private const val BATCH_CHUNK_LINES = 2000
    }

    /**
     * Starts as Loading, so collectors see Loading before any `loadFile` call completes.
     */
    private val _uiState = MutableStateFlow<CodeUiState>(CodeUiState.Loading)
    val uiState: StateFlow<CodeUiState> = _uiState.asStateFlow()

    /**
     * Each job is kept so that starting a new load or a new search cancels the previous one.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    fun loadFile(context: Context, uri: Uri, fileName: String, sizeBytes: Long) {
        // Cancelling before relaunching keeps two loads from writing state in turn.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // Resetting to Loading also discards the previous Content, along with its search,
                // wrap and zoom settings.
                _uiState.value = CodeUiState.Loading
                Log.d(TAG, "CodeViewerViewModel: start load file uri=$uri, name=$fileName, size=$sizeBytes")

                val language = detectLanguage(fileName)

                // Read font size from persistent settings
                val fontSize = try {
                    // `first()` takes the setting's current value once. Any failure falls back to
                    // 14 sp so that loading still proceeds.
                    SettingsManager(context).fontSizeFlow.first()
                } catch (e: Exception) {
                    14
                }

                withContext(Dispatchers.IO) {
                    // A null stream is reported as Error. `return@withContext` then leaves only
                    // the IO block, and the coroutine ends normally without reaching the catch.
                    val inputStream = context.contentResolver.openInputStream(uri)
                    if (inputStream == null) {
                        Log.e(TAG, "CodeViewerViewModel: openInputStream returned null for $uri")
                        withContext(Dispatchers.Main) {
                            _uiState.value = CodeUiState.Error("Could not access code file from device storage.")
                        }
                        return@withContext
                    }

                    inputStream.use { input ->
                        val buffered = BufferedInputStream(input, 65536)
                        // The BOM length is ignored because `detectCharset` has already skipped
                        // those bytes on this same stream.
                        val (charset, _) = detectCharset(buffered)
                        val isLargeFile = sizeBytes > LARGE_FILE_THRESHOLD_BYTES
                        val reader = BufferedReader(InputStreamReader(buffered, charset), 32768)

                        var currentTotalLines = 0

                        if (isLargeFile) {
                            Log.d(TAG, "CodeViewerViewModel: large code file ($sizeBytes bytes). Beginning streaming.")

                            val lines = ArrayList<String>(10000)
                            var line: String?
                            while (currentTotalLines < INITIAL_CHUNK_LINES) {
                                // `readLine` strips line terminators, so a trailing newline does
                                // not add an extra empty line at the end.
                                line = reader.readLine() ?: break
                                lines.add(line)
                                currentTotalLines++
                            }

                            // In the streamed path, emptiness is judged only by having read no
                            // lines.
                            val isEmptyFile = lines.isEmpty()

                            withContext(Dispatchers.Main) {
                                // `toList()` publishes a copy, so the lines appended below never
                                // change a list that the UI already holds.
                                _uiState.value = CodeUiState.Content(
                                    fileName = fileName,
                                    lines = lines.toList(),
                                    totalLines = currentTotalLines,
                                    language = language,
                                    encoding = charset.displayName(),
                                    sizeBytes = sizeBytes,
                                    isLargeFile = true,
                                    isFullLoadComplete = false,
                                    fontSizeSp = fontSize,
                                    isEmpty = isEmptyFile
                                )
                            }

                            // Publish an update after every batch of lines read past the initial chunk
                            var batchLines = 0
                            // The same reader continues from where the initial chunk stopped, so
                            // no line is skipped or read twice.
                            while (true) {
                                line = reader.readLine()
                                if (line == null) break
                                lines.add(line)
                                currentTotalLines++
                                batchLines++

                                if (batchLines == BATCH_CHUNK_LINES) {
                                    batchLines = 0
                                    // The snapshot is taken on the IO thread before switching, so
                                    // the main-thread block only swaps in an already built list.
                                    val currentList = lines.toList()
                                    // Copies from the live state on the main thread, where word
                                    // wrap, zoom and search change it, so changes made during
                                    // streaming survive; if the state has since become Error,
                                    // the update is dropped, and so is the update of a cancelled
                                    // load.
                                    withContext(Dispatchers.Main) {
                                        val currentState = _uiState.value
                                        if (currentState is CodeUiState.Content) {
                                            _uiState.value = currentState.copy(
                                                lines = currentList,
                                                totalLines = currentTotalLines
                                            )
                                        }
                                    }
                                }
                            }

                            // This final update carries whatever remains after the last full
                            // batch, for example the final 1,500 lines of a 4,500-line file. It is
                            // also the only place that sets `isFullLoadComplete`.
                            val finalContent = lines.toList()
                            withContext(Dispatchers.Main) {
                                val finalState = _uiState.value
                                if (finalState is CodeUiState.Content) {
                                    _uiState.value = finalState.copy(
                                        lines = finalContent,
                                        totalLines = currentTotalLines,
                                        isFullLoadComplete = true,
                                        isEmpty = finalContent.isEmpty()
                                    )
                                }
                            }
                            // Runs even when the final update was dropped because the state had
                            // left Content.
                            Log.d(TAG, "CodeViewerViewModel: finished streaming large code file: $currentTotalLines lines")

                        } else {
                            val lines = ArrayList<String>()
                            var line: String?
                            while (true) {
                                line = reader.readLine() ?: break
                                lines.add(line)
                            }

                            // A single empty line counts as empty only when the caller reported no
                            // size, since a file holding just a newline still has a positive size.
                            val isEmptyFile = lines.isEmpty() || (lines.size == 1 && lines[0].isEmpty() && sizeBytes <= 0)
                            Log.d(TAG, "CodeViewerViewModel: fully read ${lines.size} lines in $language, isEmpty=$isEmptyFile")

                            withContext(Dispatchers.Main) {
                                // Unlike the streamed path, the list is published without copying
                                // because nothing writes to it afterwards.
                                _uiState.value = CodeUiState.Content(
                                    fileName = fileName,
                                    lines = lines,
                                    totalLines = lines.size,
                                    language = language,
                                    encoding = charset.displayName(),
                                    sizeBytes = sizeBytes,
                                    isLargeFile = false,
                                    isFullLoadComplete = true,
                                    fontSizeSp = fontSize,
                                    isEmpty = isEmptyFile
                                )
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load ends quietly instead of falling into the
                // generic handler and publishing Error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "CodeViewerViewModel: exception reading code file", e)
                // Exceptions from the IO block, such as decoding or read failures, propagate out
                // of `withContext` to here. The message falls back to fixed text when the
                // exception has none.
                _uiState.value = CodeUiState.Error(e.localizedMessage ?: "Failed to read code file.")
            }
        }
    }

    /**
     * Ignored while Loading or Error. During streaming the flag survives because batch updates
     * copy from this state.
     */
    fun toggleWordWrap() {
        val current = _uiState.value
        if (current is CodeUiState.Content) {
            _uiState.value = current.copy(wordWrap = !current.wordWrap)
        }
    }

    /**
     * Clamped to the range 0.5 to 4.0. For example, 5.0 becomes 4.0 and 0.2 becomes 0.5.
     */
    fun setZoomScale(scale: Float) {
        val current = _uiState.value
        if (current is CodeUiState.Content) {
            _uiState.value = current.copy(zoomScale = scale.coerceIn(0.5f, 4.0f))
        }
    }

    fun toggleDoubleTapZoom() {
        val current = _uiState.value
        if (current is CodeUiState.Content) {
            // Below 1.5 the scale jumps to 2.0, and otherwise it returns to 1.0. For example, 1.4
            // becomes 2.0, and both 1.5 and 3.0 become 1.0.
            val newScale = if (current.zoomScale < 1.5f) 2.0f else 1.0f
            _uiState.value = current.copy(zoomScale = newScale)
        }
    }

    // Search APIs
    fun toggleSearch() {
        val current = _uiState.value
        if (current is CodeUiState.Content) {
            // Closing cancels any running search and clears the query, matches and selection.
            // Opening changes only the open flag.
            if (current.isSearchOpen) {
                searchJob?.cancel()
                _uiState.value = current.copy(
                    isSearchOpen = false,
                    searchQuery = "",
                    searchMatches = emptyList(),
                    currentMatchIndex = -1
                )
            } else {
                _uiState.value = current.copy(isSearchOpen = true)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        val current = _uiState.value
        if (current !is CodeUiState.Content) return

        searchJob?.cancel()

        // A blank query clears the results but keeps the typed text, so whitespace stays in the
        // field.
        if (query.isBlank()) {
            _uiState.value = current.copy(
                searchQuery = query,
                searchMatches = emptyList(),
                currentMatchIndex = -1
            )
            return
        }

        // The query is stored before the search starts so the result check below can recognise
        // stale results.
        _uiState.value = current.copy(searchQuery = query)

        searchJob = viewModelScope.launch(Dispatchers.Default) {
            val matches = ArrayList<CodeSearchMatch>()
            // Lines are captured at call time. Lines streamed in later are not searched until the
            // query changes again. Streaming only appends, so the captured line indexes stay
            // valid.
            val contentLines = current.lines

            for (index in contentLines.indices) {
                val lineText = contentLines[index]
                var startIdx = 0
                while (startIdx < lineText.length) {
                    // Compared case-insensitively in place, so the columns are the line's own even
                    // where a lowercased character would take another length.
                    val foundIdx = lineText.indexOf(query, startIdx, ignoreCase = true)
                    if (foundIdx != -1) {
                        matches.add(CodeSearchMatch(index, foundIdx, query.length))
                        // Searching resumes after the whole match, so matches never overlap. For
                        // example, "aa" in "aaaa" matches at columns 0 and 2 but not at 1.
                        startIdx = foundIdx + query.length
                    } else {
                        break
                    }
                }
            }

            // The scan loop has no suspension point, so a cancelled search can still reach this
            // line. The query comparison keeps such stale results from being published.
            val activeContent = _uiState.value
            if (activeContent is CodeUiState.Content && activeContent.searchQuery == query) {
                _uiState.value = activeContent.copy(
                    searchMatches = matches,
                    currentMatchIndex = if (matches.isNotEmpty()) 0 else -1
                )
            }
        }
    }

    fun nextMatch() {
        val current = _uiState.value
        if (current is CodeUiState.Content && current.searchMatches.isNotEmpty()) {
            // Wraps to the start. With 3 matches, index 2 moves to 0, and the unselected index -1
            // moves to 0.
            val nextIdx = (current.currentMatchIndex + 1) % current.searchMatches.size
            _uiState.value = current.copy(currentMatchIndex = nextIdx)
        }
    }

    fun prevMatch() {
        val current = _uiState.value
        if (current is CodeUiState.Content && current.searchMatches.isNotEmpty()) {
            // Wraps to the end. With 3 matches, index 0 moves to 2.
            val prevIdx = if (current.currentMatchIndex - 1 < 0) current.searchMatches.size - 1 else current.currentMatchIndex - 1
            _uiState.value = current.copy(currentMatchIndex = prevIdx)
        }
    }

    fun setError(message: String) {
        // Replaces any state. Later streamed batches and the final streamed update are then
        // dropped by their `is Content` checks.
        _uiState.value = CodeUiState.Error(message)
    }

    private fun detectLanguage(fileName: String): String {
        // A name without a dot yields "" and maps to "Code". Only the last extension counts,
        // case-insensitively, so "a.tar.KT" maps to Kotlin.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "kt", "kts" -> "Kotlin"
            "java" -> "Java"
            "py" -> "Python"
            "js", "mjs", "jsx" -> "JavaScript"
            "ts", "tsx" -> "TypeScript"
            "html", "htm" -> "HTML"
            "css" -> "CSS"
            "scss", "sass" -> "CSS"
            "json" -> "JSON"
            "xml" -> "XML"
            "yml", "yaml" -> "YAML"
            "md", "markdown" -> "Markdown"
            "sh", "bash", "zsh" -> "Shell"
            "swift" -> "Swift"
            "rs" -> "Rust"
            "c", "h" -> "C"
            "cpp", "cc", "cxx", "hpp" -> "C++"
            "go" -> "Go"
            "php" -> "PHP"
            "sql" -> "SQL"
            "gradle" -> "Gradle"
            else -> "Code"
        }
    }

    // Returns (charset, bom length to skip)
    private fun detectCharset(stream: BufferedInputStream): Pair<Charset, Int> {
        // The mark allows `reset` back to byte 0 after up to 4,096 bytes have been read, which
        // covers both the 4-byte header and the sample below.
        stream.mark(4096) // Read 4KB max for detecting valid UTF-8 or failing

        val bufferHeader = ByteArray(4)
        // `read` returns -1 for an empty stream. No BOM check then matches, and the sample path
        // ends in the UTF-8 default.
        val read = stream.read(bufferHeader, 0, 4)

        // 1. Check BOM
        if (read >= 3 && bufferHeader[0] == 0xEF.toByte() && bufferHeader[1] == 0xBB.toByte() && bufferHeader[2] == 0xBF.toByte()) {
            // Each BOM branch resets and then skips exactly the BOM length, so the reader starts
            // at the first text byte.
            stream.reset()
            stream.skip(3)
            return Pair(StandardCharsets.UTF_8, 3)
        }
        if (read >= 2 && bufferHeader[0] == 0xFF.toByte() && bufferHeader[1] == 0xFE.toByte()) {
            stream.reset()
            stream.skip(2)
            return Pair(StandardCharsets.UTF_16LE, 2)
        }
        if (read >= 2 && bufferHeader[0] == 0xFE.toByte() && bufferHeader[1] == 0xFF.toByte()) {
            stream.reset()
            stream.skip(2)
            return Pair(StandardCharsets.UTF_16BE, 2)
        }

        // 2. No BOM, test file up to 4KB
        stream.reset()
        val sample = ByteArray(4096)
        val sampleRead = stream.read(sample)
        // This reset rewinds to byte 0, so the sample's bytes are read again as text.
        stream.reset()

        if (sampleRead > 0) {
            try {
                val decoder = StandardCharsets.UTF_8.newDecoder()
                decoder.onMalformedInput(CodingErrorAction.REPORT)
                decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
                // REPORT makes any invalid byte sequence throw instead of being replaced, which is
                // what triggers the fallback below.
                // A full sample may end inside a character, so only a shorter one is decoded as
                // the end of the input.
                val result = decoder.decode(
                    ByteBuffer.wrap(sample, 0, sampleRead), CharBuffer.allocate(sampleRead), sampleRead < sample.size
                )
                // Any malformed or unmappable sequence throws here, which the catch turns into the
                // windows-1252 result.
                if (result.isError) result.throwException()
                return Pair(StandardCharsets.UTF_8, 0) // Decodes clean as UTF-8
            } catch (e: Exception) {
                // Invalid UTF-8 fallback to windows-1252
                return Pair(Charset.forName("windows-1252"), 0)
            }
        }

        // Reached only when no sample bytes were read, for example with an empty file.
        return Pair(StandardCharsets.UTF_8, 0)
    }
}
