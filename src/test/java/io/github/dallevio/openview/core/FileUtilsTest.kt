/*
 * Checks two FileUtils helpers under Robolectric against tables of inputs and expected outputs:
 * file-type detection from a name, and byte counts turned into readable sizes.
 */
package io.github.dallevio.openview.core

import java.util.Locale
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Test
    fun detectFileTypeUsesTheLastExtensionInAnyCase() {
        // Only the text after the last dot is expected to count, in any case, so "A.TAR.GZ" is
        // judged by "GZ". A name with no dot, or one ending in a dot, gives UNSUPPORTED.
        mapOf(
            "notes.TXT" to FileType.TEXT, "data.tsv" to FileType.TEXT, "Main.kt" to FileType.CODE,
            "page.HTML" to FileType.CODE, "a.pdf" to FileType.PDF, "b.docx" to FileType.DOCX,
            "c.doc" to FileType.LEGACY_DOC, "A.TAR.GZ" to FileType.UNSUPPORTED, "README" to FileType.UNSUPPORTED,
            "kt" to FileType.UNSUPPORTED, "trailing." to FileType.UNSUPPORTED,
        ).forEach { (name, type) -> assertEquals(name, type, FileUtils.detectFileType(name)) }
    }

    @Test
    fun formatFileSizeScalesUpToGigabytes() {
        // Pins the locale so the decimal separator is a dot. For example, 1536 / 1024 = 1.5 gives
        // "1.5 KB". GB is the top unit, so 2048 GB stays in GB, and negative sizes read "0 B".
        Locale.setDefault(Locale.US)
        mapOf(
            -1L to "0 B", 0L to "0 B", 512L to "512.0 B", 1536L to "1.5 KB",
            5L * 1024 * 1024 to "5.0 MB", 3L shl 30 to "3.0 GB", 2048L shl 30 to "2048.0 GB",
        ).forEach { (bytes, text) -> assertEquals(text, FileUtils.formatFileSize(bytes)) }
    }
}
