/*
 * Covers files that no viewer can show and files routed by their content alone. Each test opens a
 * file through MainActivity and either waits for the screen texts of the unsupported viewer or
 * checks the FileType that OpenFileSession reports once it reaches Ready. The back button's route
 * home is checked both on screen and through the session going back to Idle.
 */
package io.github.dallevio.openview.viewers.unsupported

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.FileType
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.viewers.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnsupportedFileTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before @After fun reset() = OpenFileSession.reset()

    /**
     * Header bytes of the legacy Word container format, reused by the legacy-doc case below.
     */
    private val ole = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

    @Test
    fun legacyDocAndUnknownBinaryShowTheirScreensAndBackGoesHome() {
        // The header plus 64 zero bytes, named .doc, must reach the legacy-document screen.
        openInApp(fileOf("old.doc", ole + ByteArray(64))).use {
            compose.awaitText(str(R.string.unsupported_legacy_doc_title))
            // The description embeds the file's name.
            compose.awaitText(str(R.string.unsupported_legacy_doc_desc, "old.doc"))
            compose.onNodeWithTag("unsupported_back_button").performClick()
            // Home is reached when the app name is visible and the unsupported status text is
            // gone.
            compose.waitUntil(10_000) { compose.hasText(str(R.string.app_name)) && !compose.hasText(str(R.string.status_unsupported)) }
            assertEquals(OpenFileSessionState.Idle, OpenFileSession.sessionState.value)
        }
        // The content has null bytes, so it cannot pass as text and gets the generic unsupported
        // screen.
        openInApp(fileOf("blob.bin", byteArrayOf(0, 1, 2, 0xFE.toByte(), 0))).use {
            compose.awaitText(str(R.string.unsupported_format_title))
            compose.awaitText(str(R.string.unsupported_format_desc, "blob.bin"))
        }
    }

    @Test
    fun fileWithoutExtensionIsRoutedByContent() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        for ((bytes, type) in listOf(
            "%PDF-1.4\n".toByteArray() to FileType.PDF,
            png to FileType.IMAGE,
            "plain words, naïve\n".toByteArray() to FileType.TEXT,
        )) {
            // The reset sits inside the loop because the After hook runs only after all three
            // files.
            OpenFileSession.reset()
            openInApp(fileOf("download", bytes)).use {
                // The three files open different viewers, so the test waits on Ready rather than
                // on any one screen's text.
                compose.waitUntil(10_000) { OpenFileSession.sessionState.value is OpenFileSessionState.Ready }
                assertEquals(type, (OpenFileSession.sessionState.value as OpenFileSessionState.Ready).fileInfo.fileType)
            }
        }
    }
}
