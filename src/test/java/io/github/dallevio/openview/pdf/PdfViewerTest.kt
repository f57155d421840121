/*
 * Opens generated PDFs in MainActivity through a view intent and checks the viewer through both
 * the semantics tree and real pixels. Each test first resets OpenFileSession and clears the
 * settings DataStore. openRendered waits for the page counter and for every indeterminate progress
 * indicator to disappear; only then do pixel checks mean anything. screen draws the decor view
 * into a bitmap, pageList locates the page list in it, and whiteInRow turns one row of it into a
 * page width that changes with the fit and night modes.
 */
package io.github.dallevio.openview.pdf

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.settings.dataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets view.draw produce real pixels for the screen captures below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfViewerTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the generated files. JUnit deletes the folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        OpenFileSession.reset()
        // Light theme, so the screen around the white pages is not pure white.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After fun tearDown() {
        scenario?.close()
        OpenFileSession.reset()
    }

    /**
     * Three US Letter pages. Each has one line of 60-point bold Helvetica set 72 points from the
     * left and 620 up from the bottom of the 792-point-tall page, so a rendered page has a dense
     * dark patch in its upper part.
     */
    private fun threePagePdf(): File {
        val file = File(tmp.root, "sample.pdf")
        PDDocument().use { doc ->
            for (word in listOf("One", "Two", "Three")) {
                val page = PDPage(PDRectangle.LETTER)
                doc.addPage(page)
                PDPageContentStream(doc, page).use { text ->
                    text.beginText()
                    text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 60f)
                    text.newLineAtOffset(72f, 620f)
                    text.showText("Page $word")
                    text.endText()
                }
            }
            // Saves while the document is still open. use closes it afterwards.
            doc.save(file)
        }
        return file
    }

    private fun open(file: File) {
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))
        )
    }

    /**
     * True once some node's text equals the given text exactly.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the PDF and waits until the first page's bitmap replaced its placeholder. */
    private fun openRendered() {
        open(threePagePdf())
        // The counter proves the document opened. The second wait proves no page is still showing
        // its loading indicator.
        compose.waitUntil(10_000) { exists("1 / 3") }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                .fetchSemanticsNodes().isEmpty()
        }
    }

    private fun screen(): Bitmap {
        // onActivity runs the block on the main thread before returning, so bmp is set by the time
        // it is returned.
        lateinit var bmp: Bitmap
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // A full-window ARGB_8888 capture that the tests read pixel by pixel.
            bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
        }
        return bmp
    }

    /**
     * The node with a scroll-to-index action is taken as the page list. Its window bounds tell
     * which pixels to sample.
     */
    private fun pageList(): Rect = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInWindow

    /** Pure white pixels along a row near the top of the page list: the width of the shown page. */
    private fun whiteInRow(): Int {
        val bmp = screen()
        // Samples the row 40 px below the list's top edge.
        val y = pageList().top.toInt() + 40
        return (0 until bmp.width).count { bmp.getPixel(it, y) == 0xFFFFFFFF.toInt() }
    }

    @Test fun showsFileNameCounterAndRenderedPages() {
        openRendered()
        compose.onNodeWithText("sample.pdf").assertExists()
        compose.onNodeWithText("1 / 3").assertExists()
        // The page's text is drawn: dark pixels in the middle of the list's upper half.
        val bmp = screen()
        val list = pageList()
        var dark = 0
        // Samples the middle half of the list's width and its upper half in height, where the
        // first page's text is drawn.
        for (x in (list.left + list.width / 4).toInt() until (list.right - list.width / 4).toInt()) {
            for (y in list.top.toInt() until list.center.y.toInt()) {
                val p = bmp.getPixel(x, y)
                // A pixel is dark when its red, green and blue are each below 80 of 255. More than
                // 200 such pixels means glyphs were drawn.
                if ((p shr 16 and 0xFF) < 80 && (p shr 8 and 0xFF) < 80 && (p and 0xFF) < 80) dark++
            }
        }
        assertTrue("dark pixels: $dark", dark > 200)
    }

    /**
     * A wide, low window: fitting the whole page to the height then gives a far narrower page than
     * fitting it to the width.
     */
    @Config(qualifiers = "w600dp-h400dp")
    @Test fun nightModeAndFitModeActionsChangeTheView() {
        openRendered()
        val fitWidth = whiteInRow()
        // In fit width, the page spans more than 400 white pixels of the row.
        assertTrue("page width: $fitWidth", fitWidth > 400)

        compose.onNodeWithTag("pdf_action_fit_mode").performClick()
        // After the toggle, the white span must shrink below half its fit-width size but stay
        // above zero, so a page is still there.
        compose.waitUntil(10_000) { whiteInRow() in 1 until fitWidth / 2 }

        compose.onNodeWithTag("pdf_action_night_mode").performClick()
        val y = pageList().center.y.toInt()
        // Night mode must put the expected dark value at the left edge at mid-height and leave no
        // pure white in the sampled row.
        compose.waitUntil(10_000) { screen().getPixel(2, y) == 0xFF121212.toInt() && whiteInRow() == 0 }
    }

    @Test fun jumpToPageMovesToTheGivenPageClampsAndKeepsThePageOnEmptyInput() {
        openRendered()
        // Fit page makes every page as tall as the list, so the last page, too, can be the top
        // one, which is the page the counter shows. (In fit width an unrendered last page is a
        // short placeholder and the list stops short of it.)
        compose.onNodeWithTag("pdf_action_fit_mode").performClick()
        // Opens the jump dialog, replaces its input and submits. It then waits until only one
        // node's text contains a slash, as the counter's does.
        fun jump(input: String) {
            compose.onNodeWithTag("pdf_action_jump").performClick()
            compose.onNodeWithTag("pdf_jump_input").performTextReplacement(input)
            compose.onNodeWithTag("pdf_jump_submit").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("/", substring = true)).fetchSemanticsNodes().size == 1 }
        }
        jump("2")
        compose.waitUntil(10_000) { exists("2 / 3") }
        // Empty input must leave the page as it was: once idle, the counter still reads 2 / 3.
        jump("")
        compose.waitForIdle()
        compose.onNodeWithText("2 / 3").assertExists()
        // 99 is past the three pages, and the viewer is expected to clamp it to the last one.
        jump("99")
        compose.waitUntil(10_000) { exists("3 / 3") }
    }

    @Test fun aTextFileNamedPdfShowsTheErrorView() {
        // Plain text under a .pdf name must lead to the damaged-file message and a Back action,
        // with no pages.
        open(File(tmp.root, "notes.pdf").apply { writeText("just some words, no PDF") })
        compose.waitUntil(10_000) { exists("This PDF is damaged or not a valid PDF file.") }
        compose.onNodeWithText("Back").assertExists()
    }
}
