/*
 * Builds minimal Word documents in memory and checks how the docx viewer renders and searches
 * them. docx zips a content-types entry and a word/document.xml whose body is the given
 * WordprocessingML; p, bullet and row compose paragraphs, list paragraph properties and table
 * rows. Each test opens the file through MainActivity and waits on visible text rather than on
 * tags.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.viewers.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocxViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before @After fun reset() = OpenFileSession.reset()

    /**
     * Wraps the text in a single run; pPr, when given, goes before the run as the paragraph's
     * properties.
     */
    private fun p(text: String, pPr: String = "") = "<w:p>$pPr<w:r><w:t>$text</w:t></w:r></w:p>"
    /**
     * Marks a paragraph as level 0 of numbering id 1.
     */
    private val bullet = "<w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>"
    private fun docx(name: String, body: String) = fileOf(name, zipOf("[Content_Types].xml" to "<Types/>",
        "word/document.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document " +
            "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>$body</w:body></w:document>"))
    /**
     * Each cell holds one paragraph built by p.
     */
    private fun row(vararg cells: String) = "<w:tr>" + cells.joinToString("") { "<w:tc>${p(it)}</w:tc>" } + "</w:tr>"

    @Test
    fun docxShowsHeadingsParagraphsListsAndTableAndSearchesCells() {
        // The heading is styled through the Heading1 paragraph style; the table's second row
        // carries the only search hit.
        val body = p("Quarterly report", "<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>") +
            p("Plain body text") + p("First bullet", bullet) + p("Second bullet", bullet) +
            "<w:tbl><w:tblPr/>" + row("Region", "Total") + row("North", "needle 42") + "</w:tbl>"
        openInApp(docx("report.docx", body)).use {
            compose.awaitText("Quarterly report")
            listOf("Plain body text", "First bullet", "Second bullet", "Region", "Total", "North", "needle 42")
                .forEach { assertTrue(it, compose.hasText(it)) }
            compose.onNodeWithTag("docx_action_search").performClick()
            compose.onNodeWithTag("docx_search_input").performTextInput("needle")
            // The only match sits inside a table cell, so one match shows that search covers cell
            // text.
            compose.awaitText("1 / 1")
        }
    }

    @Test
    fun nextMatchBringsItsElementIntoView() {
        // A hundred paragraphs, with needle only at 0 and 90, so the second match starts off
        // screen.
        openInApp(docx("long.docx", (0 until 100).joinToString("") { p(if (it == 0 || it == 90) "needle $it" else "filler $it") })).use {
            compose.awaitText("needle 0")
            compose.onNodeWithTag("docx_action_search").performClick()
            compose.onNodeWithTag("docx_search_input").performTextInput("needle")
            compose.awaitText("1 / 2")
            // Paragraph 90 is not shown yet, so its appearing after the click proves the viewer
            // scrolled to it.
            assertFalse(compose.hasText("needle 90"))
            compose.onNodeWithContentDescription("След.").performClick()
            compose.awaitText("needle 90")
        }
    }

    @Test
    fun zipWithoutWordBodyShowsInvalidDocument() {
        // The zip has no word/document.xml, so the viewer must reject it despite the .docx name.
        openInApp(fileOf("fake.docx", zipOf("readme.txt" to "hello"))).use {
            compose.awaitText("This file does not appear to be a valid Word document.")
        }
    }
}
