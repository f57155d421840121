package io.github.dallevio.openview.viewers.router

import android.net.Uri
import io.github.dallevio.openview.core.FileType
import io.github.dallevio.openview.viewers.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileRouterTest {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val ole = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

    private fun route(name: String, bytes: ByteArray, mime: String? = null) =
        FileRouter.detectTypeWithMethod(ctx, Uri.fromFile(fileOf(name, bytes)), name, mime).first

    @Test
    fun extensionThenMagicThenMimeThenUtf8Sniffing() {
        // 1. A known extension wins over the content, in any case.
        assertEquals(FileType.TEXT, route("NOTES.TXT", png))
        assertEquals(FileType.IMAGE, route("a.JPEG", "text".toByteArray()))
        assertEquals(FileType.LEGACY_DOC, route("old.doc", "text".toByteArray()))
        // 2. Magic bytes come before the MIME type.
        assertEquals(FileType.IMAGE, route("x", png, "text/plain"))
        assertEquals(FileType.PDF, route("x.bin", "%PDF-1.7".toByteArray(), "text/plain"))
        assertEquals(FileType.LEGACY_DOC, route("x", ole + ByteArray(8)))
        assertEquals(FileType.DOCX, route("x", zipOf("word/document.xml" to "<w:document/>")))
        // A zip without a Word body falls through to the later steps.
        assertEquals(FileType.UNSUPPORTED, route("x", zipOf("a.txt" to "a")))
        assertEquals(FileType.IMAGE, route("x", zipOf("a.txt" to "a"), "image/png"))
        // 3. MIME comes before sniffing, except octet-stream.
        assertEquals(FileType.IMAGE, route("x", "hello".toByteArray(), "image/webp"))
        assertEquals(FileType.TEXT, route("x", byteArrayOf(0, 1, 2), "text/csv"))
        assertEquals(FileType.TEXT, route("x.zzz", "hello".toByteArray(), "application/octet-stream"))
        // 4. Valid UTF-8 without null bytes is text; anything else is unsupported.
        assertEquals(FileType.TEXT, route("x", "grüße".toByteArray()))
        assertEquals(FileType.UNSUPPORTED, route("x", byteArrayOf(0x41, 0, 0x42)))
        assertEquals(FileType.UNSUPPORTED, route("x", byteArrayOf(0xC3.toByte(), 0x28)))
        assertEquals(FileType.UNSUPPORTED, route("x", ByteArray(0)))
    }
}
