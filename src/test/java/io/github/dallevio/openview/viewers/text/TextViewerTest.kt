/*
 * Exercises the text viewer: wrapping toggle, case-insensitive search with wrap-around, encoding
 * detection, the empty-file message, streaming of a file over two mebibytes through a content URI,
 * bringing a match into view and the fast scrollbar's position at the end of the list. Most tests
 * open files through MainActivity and read the Compose semantics tree; the scrollbar test draws
 * the window to a bitmap and compares pixels. The last test calls TextViewerViewModel.loadFile
 * directly through the shared pipe-switching helper.
 */
package io.github.dallevio.openview.viewers.text

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.data.recent.AppDatabase
import io.github.dallevio.openview.viewers.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TextViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before @After fun reset() = OpenFileSession.reset()

    /**
     * A node exposing a horizontal scroll range means lines are no longer wrapped.
     */
    private fun sideScrolls() = compose.onAllNodes(
        SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    ).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun textFileShowsLinesWrapToggleAndSearch() {
        val file = fileOf("notes.txt", "first word here\nsecond line\nword and Word again\n".toByteArray())
        openInApp(file).use {
            compose.awaitText("first word here")
            assertTrue(compose.hasText("second line"))
            // Wrapping is on when a file opens, so nothing scrolls sideways.
            assertFalse(sideScrolls())
            compose.onNodeWithTag("text_action_word_wrap").performClick()
            compose.waitUntil(5_000) { sideScrolls() }
            compose.onNodeWithTag("text_action_word_wrap").performClick()
            compose.waitUntil(5_000) { !sideScrolls() }

            compose.onNodeWithTag("text_action_search").performClick()
            compose.onNodeWithTag("search_query_input").performTextInput("word")
            // "word" matches once in the first line and twice in the third, where the capitalised
            // Word also counts.
            compose.awaitText("1 / 3")
            compose.onNodeWithTag("search_next_button").performClick()
            // The second match is "word" at column 0 of the third line.
            compose.awaitText("2 / 3")
            // The current match moved to the start of the third line, drawn bold.
            assertTrue(compose.onNodeWithText("word and Word again").boldAt(0, 4))
            compose.onNodeWithTag("search_prev_button").performClick()
            // From 2 / 3, the first press goes to 1 / 3 and the second wraps around to the last
            // match.
            compose.onNodeWithTag("search_prev_button").performClick()
            compose.awaitText("3 / 3")
        }
    }

    @Test
    fun encodingsAreDetected() {
        val utf16 = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "Grüße aus Köln\nzwei".toByteArray(Charsets.UTF_16LE)
        val utf8Bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "naïve".toByteArray()
        // In windows-1252, é and è are single bytes that are not valid UTF-8 here, so detection
        // must fall back to windows-1252.
        val cp1252 = "café crème".toByteArray(charset("windows-1252"))
        // Valid UTF-8 whose "é" starts at the last byte of the 4,096 bytes sampled.
        val acrossSample = ("a".repeat(4095) + "é\nGrüße").toByteArray()
        val cases = listOf(
            Triple("utf16.txt", utf16, "UTF-16LE" to "Grüße aus Köln"),
            Triple("bom.txt", utf8Bom, "UTF-8" to "naïve"),
            Triple("latin.txt", cp1252, "windows-1252" to "café crème"),
            Triple("sample.txt", acrossSample, "UTF-8" to "Grüße"),
        )
        for ((name, bytes, expected) in cases) {
            val file = fileOf(name, bytes)
            openInApp(file).use {
                // Waiting on the decoded text proves the bytes were read correctly; the encoding's
                // name is then expected on screen.
                compose.awaitText(expected.second)
                assertTrue(compose.hasText(expected.first))
            }
            OpenFileSession.reset()
        }
    }

    @Test
    fun emptyFileShowsMessageAndLargeFileEndsComplete() {
        openInApp(fileOf("empty.txt", ByteArray(0))).use { compose.awaitText(str(R.string.viewer_empty_file)) }
        OpenFileSession.reset()

        // A content URI, as other apps hand in, so the size is known and the file is streamed.
        val big = File(ctx.cacheDir, "updates/big.txt").apply { parentFile!!.mkdirs() }
        val line = { i: Int -> "line %05d ".format(i) + "x".repeat(200) }
        big.bufferedWriter().use { w -> for (i in 0 until 11_000) w.write(line(i) + "\n") }
        assert(big.length() > 2 * 1024 * 1024)
        val uri = FileProvider.getUriForFile(ctx, "io.github.dallevio.openview.fileprovider", big)
        openInApp(uri).use {
            compose.awaitText(line(0))
            // The session and the recent-files entry must both carry the name and size reported
            // for the content URI.
            val info = (OpenFileSession.sessionState.value as OpenFileSessionState.Ready).fileInfo
            assertEquals("big.txt" to big.length(), info.displayName to info.sizeBytes)
            val recent = runBlocking { AppDatabase.getDatabase(ctx).recentFileDao().getByUri(uri.toString()) }!!
            assertEquals(Triple("big.txt", "txt", big.length()), Triple(recent.displayName, recent.extension, recent.size))
            val list = compose.onNode(hasScrollToIndexAction())
            // Scrolling to index 10,999 fails while fewer lines are loaded, so it is retried until
            // the stream has delivered them all.
            compose.waitUntil(30_000) { runCatching { list.performScrollToIndex(10_999) }.isSuccess }
            // The last line must be visible and the chunk-loading indicator gone.
            compose.waitUntil(30_000) { compose.hasText(line(10_999)) && !compose.hasText(str(R.string.loading_chunk_large)) }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun nextMatchBringsItsLineIntoViewAndTheScrollBarReachesTheEnd() {
        // Long wrapped lines first, so fewer lines fit on screen at the start than at the end.
        val text = (0 until 300).joinToString("\n") {
            when { it < 10 -> "word ".repeat(400); it == 10 || it == 250 -> "needle $it"; else -> "line $it" }
        }
        openInApp(fileOf("long.txt", text.toByteArray())).use { scenario ->
            compose.awaitText("UTF-8")
            compose.onNodeWithTag("text_action_search").performClick()
            compose.onNodeWithTag("search_query_input").performTextInput("needle")
            compose.awaitText("1 / 2")
            assertFalse(compose.hasText("needle 250"))
            compose.onNodeWithTag("search_next_button").performClick()
            compose.awaitText("needle 250")

            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(299)
            compose.awaitText("line 299")
            val bar = compose.onNodeWithTag("draggable_fast_scrollbar").fetchSemanticsNode().boundsInWindow
            lateinit var screen: Bitmap
            // onActivity runs the block on the main thread before returning, so screen is set
            // before it is read.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(screen))
            }
            // At the end of the list the thumb sits at the bottom of the bar, off its top.
            val x = bar.right.toInt() - 2
            // The pixel near the bar's top and the one near its bottom differ, so the thumb covers
            // only one end.
            assertNotEquals(screen.getPixel(x, bar.top.toInt() + 2), screen.getPixel(x, bar.bottom.toInt() - 3))
        }
    }

    @Test
    fun aFileOpenedWhileALargeOneStreamsKeepsItsOwnLines() {
        val viewModel = TextViewerViewModel()
        val load = { uri: android.net.Uri, name: String, size: Long -> viewModel.loadFile(ctx, uri, name, size) }
        // take(2) reveals any line from the old file appended after "only line"; the result is
        // null if the state is not Content.
        assertEquals(listOf("only line"), linesAfterSwitchingFiles(viewModel.uiState, load) { (it as? TextUiState.Content)?.lines }?.take(2))
    }
}
