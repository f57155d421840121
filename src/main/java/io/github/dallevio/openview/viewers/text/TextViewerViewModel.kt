/*
 * Loads a text document from a content URI into an observable UI state, and handles the viewer's
 * wrap, zoom and search actions on that state. loadFile opens the stream and detectCharset looks
 * for a byte-order mark or test-decodes a sample. The lines are then read in one pass or, above
 * the size threshold, published as growing snapshots. Every other action reads the current Content
 * state, copies it with changed fields and writes it back, so these actions do nothing while the
 * state is Loading or Error. Search runs on a background dispatcher over the lines present when
 * the query was typed.
 */
package io.github.dallevio.openview.viewers.text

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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextViewerViewModel : ViewModel() {

    /**
     * The single source of truth for the screen. It starts as Loading and is replaced rather than
     * mutated, since Content is copied for each change.
     */
    private val _uiState = MutableStateFlow<TextUiState>(TextUiState.Loading)
    val uiState: StateFlow<TextUiState> = _uiState.asStateFlow()

    /**
     * Kept so that a new load or a new query can cancel the previous one before starting.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    fun loadFile(context: Context, uri: Uri, fileName: String, sizeBytes: Long) {
        // Cancelling the earlier load first keeps two readers from interleaving their updates into
        // the same state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = TextUiState.Loading
            Log.d(TAG, "TextViewerViewModel: start load file uri=$uri, name=$fileName, size=$sizeBytes")

            try {
                // If the setting cannot be read, the load goes on with 16 as the size instead of
                // failing.
                val fontSize = try {
                    SettingsManager(context).fontSizeFlow.first()
                } catch (e: Exception) {
                    16 // fallback
                }

                // A large file is read and decoded line by line on the IO dispatcher. Each state
                // update is made back on the main thread, where the user's wrap, zoom and search
                // changes are made too, and a load cancelled meanwhile updates nothing.
                withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val bufferedInput = BufferedInputStream(input, 65536)
                        // This must run before the reader is built, because it leaves the stream
                        // positioned just after any byte-order mark, so the mark is never decoded
                        // as a character.
                        val (detectedCharset, bomOffset) = detectCharset(bufferedInput)

                        Log.d(TAG, "TextViewerViewModel: detected charset=${detectedCharset.name()}, bomBytes=$bomOffset")

                        // Example: a 3 MB file (3,145,728 bytes) is over 2,097,152 and is
                        // streamed, while a file of exactly 2 MB is read in one pass.
                        val isLargeFile = sizeBytes > LARGE_FILE_THRESHOLD_BYTES

                        val reader = BufferedReader(
                            InputStreamReader(bufferedInput, detectedCharset),
                            32768
                        )

                        if (isLargeFile) {
                            Log.d(TAG, "TextViewerViewModel: large file detected ($sizeBytes bytes). Beginning streaming.")
                            val linesHolder = ArrayList<String>(10000)
                            var linesRead = 0

                            // Show the first chunk right away
                            while (linesRead < INITIAL_CHUNK_LINES) {
                                val line = reader.readLine() ?: break
                                linesHolder.add(line)
                                linesRead++
                            }

                            val isEmptyFile = linesHolder.isEmpty()
                            // A copy is published because linesHolder keeps growing on the IO
                            // thread after this state has been handed to the UI.
                            val copyList = linesHolder.toList()
                            withContext(Dispatchers.Main) {
                                _uiState.value = TextUiState.Content(
                                    fileName = fileName,
                                    lines = copyList,
                                    totalLines = linesRead,
                                    encoding = detectedCharset.displayName(),
                                    sizeBytes = sizeBytes,
                                    isLargeFile = true,
                                    isFullLoadComplete = false,
                                    fontSizeSp = fontSize,
                                    isEmpty = isEmptyFile
                                )
                            }

                            // Publish the rest in batches
                            var linesSinceUpdate = 0
                            // With INITIAL_CHUNK_LINES at 1000 and BATCH_CHUNK_LINES at 2000, a
                            // 4,500-line file publishes 1,000 lines, then 3,000 after the next
                            // batch, then all 4,500 in the final update.
                            while (true) {
                                val line = reader.readLine() ?: break
                                linesHolder.add(line)
                                linesRead++

                                if (++linesSinceUpdate >= BATCH_CHUNK_LINES) {
                                    val batchCopy = linesHolder.toList()
                                    withContext(Dispatchers.Main) {
                                        val currentState = _uiState.value
                                        // Copying the current Content keeps any wrap, zoom and
                                        // search settings the user changed since the first chunk.
                                        // If the state has since become an Error, the batch is
                                        // dropped.
                                        if (currentState is TextUiState.Content) {
                                            _uiState.value = currentState.copy(
                                                lines = batchCopy,
                                                totalLines = linesRead
                                            )
                                        }
                                    }
                                    linesSinceUpdate = 0
                                }
                            }

                            Log.d(TAG, "TextViewerViewModel: large file finished streaming. Total lines: $linesRead")
                            // Only this final update marks the load complete, and it recomputes
                            // isEmpty from the full list.
                            val finalCopy = linesHolder.toList()
                            withContext(Dispatchers.Main) {
                                val currentState = _uiState.value
                                if (currentState is TextUiState.Content) {
                                    _uiState.value = currentState.copy(
                                        lines = finalCopy,
                                        totalLines = linesRead,
                                        isFullLoadComplete = true,
                                        isEmpty = finalCopy.isEmpty()
                                    )
                                }
                            }
                        } else {
                            // Read entire file
                            val linesList = ArrayList<String>()
                            var totalChars = 0
                            var line = reader.readLine()
                            while (line != null) {
                                linesList.add(line)
                                totalChars += line.length
                                line = reader.readLine()
                            }

                            // An empty stream yields no lines at all. A single blank line counts
                            // as empty only when the reported size is zero or negative.
                            val isEmptyFile = linesList.isEmpty() || (linesList.size == 1 && linesList[0].isEmpty() && sizeBytes <= 0)

                            Log.d(TAG, "TextViewerViewModel: fully read ${linesList.size} lines ($totalChars chars), isEmpty=$isEmptyFile")

                            withContext(Dispatchers.Main) {
                                _uiState.value = TextUiState.Content(
                                    fileName = fileName,
                                    lines = linesList,
                                    totalLines = linesList.size,
                                    encoding = detectedCharset.displayName(),
                                    sizeBytes = sizeBytes,
                                    isLargeFile = false,
                                    isFullLoadComplete = true,
                                    fontSizeSp = fontSize,
                                    isEmpty = isEmptyFile
                                )
                            }
                        }
                    } ?: run {
                        // Reached when the resolver returns no stream for the URI, in which case
                        // the use block is skipped and nothing is read.
                        Log.e(TAG, "TextViewerViewModel: openInputStream returned null for $uri")
                        withContext(Dispatchers.Main) {
                            _uiState.value = TextUiState.Error("Could not access file data from device storage.")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling this load for a newer one ends quietly, instead of
                // reaching the generic handler and showing an Error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "TextViewerViewModel: exception reading file", e)
                // This runs in the launched coroutine's own context after withContext has exited,
                // so it needs no switch of dispatcher.
                _uiState.value = TextUiState.Error(e.localizedMessage ?: "Failed to read file.")
            }
        }
    }

    fun toggleWordWrap() {
        val current = _uiState.value
        if (current is TextUiState.Content) {
            _uiState.value = current.copy(wordWrap = !current.wordWrap)
        }
    }

    fun setZoomScale(scale: Float) {
        val current = _uiState.value
        if (current is TextUiState.Content) {
            // Example: a pinch reaching 5.0 is stored as 4.0, and 0.2 is stored as 0.5.
            _uiState.value = current.copy(zoomScale = scale.coerceIn(0.5f, 4.0f))
        }
    }

    fun toggleDoubleTapZoom() {
        val current = _uiState.value
        if (current is TextUiState.Content) {
            // Example: from 1.0 or 1.2 a double tap goes to 2.0, and from 1.5, 2.0 or 3.0 it
            // returns to 1.0.
            val nextScale = if (current.zoomScale < 1.5f) 2.0f else 1.0f
            _uiState.value = current.copy(zoomScale = nextScale)
        }
    }

    // Search operations
    fun toggleSearch() {
        val current = _uiState.value
        if (current is TextUiState.Content) {
            if (current.isSearchOpen) {
                // Closing search cancels any scan in flight and clears the query, matches and
                // selection, so reopening starts empty.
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
        if (current !is TextUiState.Content) return

        // Any earlier scan is cancelled whether or not the new query is blank, so an old query's
        // scan cannot outlive the change.
        searchJob?.cancel()

        // A blank query only clears the matches. Any other query is stored at once, so the field
        // shows it before a fresh scan delivers results.
        if (query.isBlank()) {
            _uiState.value = current.copy(
                searchQuery = query,
                searchMatches = emptyList(),
                currentMatchIndex = -1
            )
            return
        }

        _uiState.value = current.copy(searchQuery = query)

        searchJob = viewModelScope.launch(Dispatchers.Default) {
            val matches = mutableListOf<TextSearchMatch>()
            // Scans the lines captured at the time of the call. For a large file that is still
            // streaming, lines added later are not searched until the query changes.
            current.lines.forEachIndexed { lineIdx, line ->
                var startIndex = 0
                while (true) {
                    // Compared case-insensitively in place, so the offsets are the line's own even
                    // where a lowercased character would take another length.
                    val foundIdx = line.indexOf(query, startIndex, ignoreCase = true)
                    if (foundIdx != -1) {
                        matches.add(
                            TextSearchMatch(
                                lineIndex = lineIdx,
                                charIndex = foundIdx,
                                length = query.length
                            )
                        )
                        // Resuming after the match keeps matches from overlapping: "aa" in "aaaa"
                        // yields offsets 0 and 2, not 0, 1 and 2.
                        startIndex = foundIdx + query.length
                    } else {
                        break
                    }
                }
            }

            // The matching loop has no suspension point, so a cancelled scan can still reach here.
            // Comparing the stored query keeps its stale results from replacing those of a newer
            // query.
            val currentLatest = _uiState.value
            if (currentLatest is TextUiState.Content && currentLatest.searchQuery == query) {
                // Copying the latest state rather than the captured one keeps lines and settings
                // that changed during the scan. The first match becomes current when there are
                // any.
                _uiState.value = currentLatest.copy(
                    searchMatches = matches,
                    currentMatchIndex = if (matches.isNotEmpty()) 0 else -1
                )
            }
        }
    }

    fun nextMatch() {
        val current = _uiState.value
        if (current is TextUiState.Content && current.searchMatches.isNotEmpty()) {
            // Wraps around: with 3 matches, index 2 advances to 0.
            val nextIndex = (current.currentMatchIndex + 1) % current.searchMatches.size
            _uiState.value = current.copy(currentMatchIndex = nextIndex)
        }
    }

    fun prevMatch() {
        val current = _uiState.value
        if (current is TextUiState.Content && current.searchMatches.isNotEmpty()) {
            // Wraps backwards: with 3 matches, index 0 moves to 2.
            val prevIndex = if (current.currentMatchIndex - 1 < 0) {
                current.searchMatches.size - 1
            } else {
                current.currentMatchIndex - 1
            }
            _uiState.value = current.copy(currentMatchIndex = prevIndex)
        }
    }

    fun setError(message: String) {
        // Replaces any state, including loaded content, so the text and its view settings are
        // discarded.
        _uiState.value = TextUiState.Error(message)
    }

    /**
     * Detect charset by reading stream header. Returns charset and the number of BOM bytes skipped.
     */
    private fun detectCharset(stream: BufferedInputStream): Pair<Charset, Int> {
        // The mark lets both the 4-byte header probe and the 4,096-byte sample be read and then
        // rewound. Each reset returns to the start of the stream.
        stream.mark(4096)
        val header = ByteArray(4)
        val read = stream.read(header, 0, 4)

        // UTF-8 BOM: EF BB BF
        if (read >= 3 && header[0] == 0xEF.toByte() && header[1] == 0xBB.toByte() && header[2] == 0xBF.toByte()) {
            stream.reset()
            stream.skip(3)
            return Pair(StandardCharsets.UTF_8, 3)
        }

        // UTF-16 BE BOM: FE FF
        if (read >= 2 && header[0] == 0xFE.toByte() && header[1] == 0xFF.toByte()) {
            stream.reset()
            stream.skip(2)
            return Pair(StandardCharsets.UTF_16BE, 2)
        }

        // UTF-16 LE BOM: FF FE
        if (read >= 2 && header[0] == 0xFF.toByte() && header[1] == 0xFE.toByte()) {
            stream.reset()
            stream.skip(2)
            return Pair(StandardCharsets.UTF_16LE, 2)
        }

        // No mark was found, so the stream is rewound and nothing is skipped. The returned offset
        // is 0 on every path from here.
        stream.reset()

        // Try valid UTF-8
        val bufferSize = 4096
        val buffer = ByteArray(bufferSize)
        val bytesRead = stream.read(buffer)
        stream.reset()

        // For an empty stream read returns -1, and UTF-8 is assumed.
        if (bytesRead > 0) {
            try {
                val decoder = StandardCharsets.UTF_8.newDecoder()
                decoder.onMalformedInput(CodingErrorAction.REPORT)
                decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
                // Any malformed byte sequence in the sample makes decoding throw, so the file is
                // read as windows-1252. A full sample may end inside a character, so only a
                // shorter one is decoded as the end of the input.
                val result = decoder.decode(
                    ByteBuffer.wrap(buffer, 0, bytesRead), CharBuffer.allocate(bytesRead), bytesRead < bufferSize
                )
                // decode reports malformed input as a result rather than throwing, so the error is
                // raised here to reach the windows-1252 fallback.
                if (result.isError) result.throwException()
                return Pair(StandardCharsets.UTF_8, 0)
            } catch (e: Exception) {
                return Pair(Charset.forName("windows-1252"), 0)
            }
        }

        return Pair(StandardCharsets.UTF_8, 0)
    }

    companion object {
        private const val TAG = "FileOpen"
        /**
         * Compared against the size the caller passes in, not against the bytes actually read.
         */
        private const val LARGE_FILE_THRESHOLD_BYTES = 2 * 1024 * 1024L // 2 MB
        private const val INITIAL_CHUNK_LINES = 1000
        private const val BATCH_CHUNK_LINES = 2000
    }
}
