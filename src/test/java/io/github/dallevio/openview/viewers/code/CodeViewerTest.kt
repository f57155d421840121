/*
 * Drives the code viewer end to end under Robolectric: each UI test writes a source file to a temp
 * folder, opens it in MainActivity through a view intent, waits for tagged line rows, then checks
 * the language and encoding label, line numbers, bold keyword and match spans, sideways scrolling
 * and search navigation. OpenFileSession is reset before and after each test, and between files
 * inside a loop, so one file's session never carries into the next. The last test bypasses the UI
 * and feeds the view model's loadFile through the shared pipe-switching helper.
 */
package io.github.dallevio.openview.viewers.code

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.viewers.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CodeViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One function serves as both the Before and the After hook, so OpenFileSession's shared state
     * is cleared on both sides of every test.
     */
    @Before @After fun reset() = OpenFileSession.reset()

    @Test
    fun codeFilesShowLanguageLineNumbersKeywordsAndSearch() {
        val cases = listOf(
            Triple("main.kt", "package demo\n\nfun main() {\n    val word = 1\n    println(word)\n}\n", "Kotlin"),
            Triple("tool.py", "import sys\n\ndef greet(word):\n    return word\n", "Python"),
        )
        for ((name, source, language) in cases) {
            val file = fileOf(name, source.toByteArray())
            openInApp(file).use {
                compose.awaitTag("code_line_2")
                // Both samples are plain ASCII, so the label must read UTF-8 next to the language
                // name.
                assertTrue(compose.hasText(str(R.string.code_language_label, language, "UTF-8")))
                (1..4).forEach { assertTrue("line number $it", compose.hasText("$it")) }
                // Line 3 starts with a keyword ("fun" / "def"), drawn bold.
                assertTrue(compose.onNodeWithTag("code_line_2").boldAt(0, 3))

                compose.onNodeWithTag("code_action_search").performClick()
                compose.onNodeWithTag("code_search_query_input").performTextInput("o")
                // With "o", the Kotlin sample matches in demo and twice in word, and the Python
                // sample in import and twice in word, so each shows three matches.
                compose.awaitText("1 / 3")
                // performTextInput appends, so the query becomes "ord", which leaves only the two
                // occurrences of word.
                compose.onNodeWithTag("code_search_query_input").performTextInput("rd")
                compose.awaitText("1 / 2")
                // The first "ord" is now the current match, drawn bold.
                val (row, col) = source.lines().withIndex().first { "ord" in it.value }.let { it.index to it.value.indexOf("ord") }
                assertTrue(compose.onNodeWithTag("code_line_$row").boldAt(col, col + 3))
                compose.onNodeWithTag("code_search_next_button").performClick()
                compose.awaitText("2 / 2")
            }
            // The rule's After hook runs only once the whole loop ends, so the session is cleared
            // here before the next file opens.
            OpenFileSession.reset()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aWideLongFileScrollsSidewaysToItsEndAndNextMatchBringsItsLineIntoView() {
        // Line 0 is wider than the screen, and the "é" of the last line starts at the last of the
        // 4,096 bytes sampled for the encoding.
        val head = "val wide = \"" + "w".repeat(150) + "\"\n" +
            (1 until 200).joinToString("") { if (it == 1 || it == 150) "// needle $it\n" else "val v$it = $it\n" }
        // The bytes before é come to head + 3 + (4095 − head − 3) = 4095, so é's first byte is
        // index 4095 and its second byte lies past the sample.
        val source = head + "// " + "a".repeat(4095 - head.toByteArray().size - 3) + "é\n"
        openInApp(fileOf("wide.kt", source.toByteArray())).use {
            compose.awaitTag("code_line_0")
            assertTrue(compose.hasText(str(R.string.code_language_label, "Kotlin", "UTF-8")))

            val wide = compose.onNodeWithTag("code_line_0")
            val start = wide.fetchSemanticsNode().positionInRoot.x
            // Ten swipes from the centre to the left edge are enough to reach the end of the
            // 150-character first line.
            compose.onRoot().performTouchInput { repeat(10) { swipeLeft(startX = centerX, endX = left) } }
            compose.waitForIdle()
            val end = wide.fetchSemanticsNode().run { positionInRoot.x to positionInRoot.x + size.width }
            assertTrue(end.first < start)
            // The wide line's right edge lines up with the root's right edge to within one pixel,
            // which shows the scroll stopped exactly at the line's end.
            assertEquals(compose.onRoot().fetchSemanticsNode().boundsInRoot.right, end.second, 1f)

            compose.onNodeWithTag("code_action_search").performClick()
            compose.onNodeWithTag("code_search_query_input").performTextInput("needle")
            compose.awaitText("1 / 2")
            assertTrue(compose.onAllNodesWithTag("code_line_150").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("code_search_next_button").performClick()
            compose.awaitTag("code_line_150")
        }
    }

    @Test
    fun aFileOpenedWhileALargeOneStreamsKeepsItsOwnLines() {
        val viewModel = CodeViewerViewModel()
        val load = { uri: android.net.Uri, name: String, size: Long -> viewModel.loadFile(ctx, uri, name, size) }
        // take(2) is enough to catch a line from the old file appended after "only line"; the
        // result is null if the state is not Content.
        assertEquals(listOf("only line"), linesAfterSwitchingFiles(viewModel.uiState, load) { (it as? CodeUiState.Content)?.lines }?.take(2))
    }
}
