/*
 * Works out which FileType a content URI should open as, and returns it paired with a short string
 * naming the rule that decided. Checks run in a fixed order, and the first match wins: the
 * file-name extension, then magic bytes in the first 4096 bytes read through the ContentResolver,
 * then the caller's MIME type unless it is generic, then a UTF-8 check of those same bytes, and
 * finally UNSUPPORTED. A ZIP signature makes the code open the URI a second time to look for a
 * Word document entry.
 */
package io.github.dallevio.openview.viewers.router

import android.content.Context
import android.net.Uri
import android.util.Log
import io.github.dallevio.openview.core.FileType
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.zip.ZipInputStream

object FileRouter {

    private const val TAG = "FileOpen"

    /**
     * Entries must be lowercase, because the extension is lowercased before the lookup.
     */
    private val TEXT_EXTENSIONS = setOf("txt", "log", "csv", "text")
    private val CODE_EXTENSIONS = setOf("py", "kt", "java", "cpp", "c", "h", "js", "html", "css", "json", "xml", "md", "kts", "gradle", "yml", "yaml", "sh")
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp")

    /**
     * This eight-byte signature is compared against the start of the header buffer by
     * startsWithBytes in the legacy .doc branch.
     */
    private val OLE_DOC_MAGIC = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte()
    )

    /**
     * The reason string starts with the stage that matched, such as "extension", "magic_bytes",
     * "MIME", "sniffing" or "fallback". An extension match returns before the content is ever
     * opened.
     */
    fun detectTypeWithMethod(context: Context, uri: Uri, fileName: String, mimeType: String?): Pair<FileType, String> {
        // For "Report.PDF" this gives "pdf", and for "a.tar.gz" it gives "gz". A name with no dot
        // gives "", which skips the whole extension stage.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        Log.d(TAG, "FileRouter evaluating: uri=$uri, name=$fileName, ext=$ext, mime=$mimeType")

        // 1) EXTENSION
        if (ext.isNotEmpty()) {
            if (ext in TEXT_EXTENSIONS) {
                Log.d(TAG, "FileRouter: matched TEXT by extension .$ext")
                return Pair(FileType.TEXT, "extension (.$ext)")
            }
            if (ext in CODE_EXTENSIONS) {
                Log.d(TAG, "FileRouter: matched CODE by extension .$ext")
                return Pair(FileType.CODE, "extension (.$ext)")
            }
            if (ext in IMAGE_EXTENSIONS) {
                Log.d(TAG, "FileRouter: matched IMAGE by extension .$ext")
                return Pair(FileType.IMAGE, "extension (.$ext)")
            }
            if (ext == "pdf") {
                Log.d(TAG, "FileRouter: matched PDF by extension .pdf")
                return Pair(FileType.PDF, "extension (.pdf)")
            }
            if (ext == "docx") {
                Log.d(TAG, "FileRouter: matched DOCX by extension .docx")
                return Pair(FileType.DOCX, "extension (.docx)")
            }
            if (ext == "doc") {
                Log.d(TAG, "FileRouter: matched LEGACY_DOC by extension .doc")
                return Pair(FileType.LEGACY_DOC, "extension (.doc)")
            }
        }

        // Read up to 4KB header for sniffing
        val headerSize = 4096
        // Bytes past the end of a short file stay zero. Each signature test therefore checks read
        // against the highest index it touches.
        val header = ByteArray(headerSize)
        var read = 0
        // A thrown exception or a null stream leaves read at 0. That skips the magic-byte and
        // sniffing stages, so only the MIME check can still match.
        try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                read = stream.readFully(header)
            }
            Log.d(TAG, "FileRouter: read $read header bytes for magic bytes sniffing")
        } catch (e: Exception) {
            Log.e(TAG, "FileRouter: failed reading magic bytes: ${e.message}", e)
        }

        // 2) MAGIC BYTES
        if (read >= 2) {
            // JPEG: FF D8 FF
            if (read >= 3 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte()) {
                Log.d(TAG, "FileRouter: matched IMAGE via magic bytes (JPEG)")
                return Pair(FileType.IMAGE, "magic_bytes (JPEG)")
            }
            // PNG: 89 50 4E 47
            if (read >= 4 && header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && header[2] == 0x4E.toByte() && header[3] == 0x47.toByte()) {
                Log.d(TAG, "FileRouter: matched IMAGE via magic bytes (PNG)")
                return Pair(FileType.IMAGE, "magic_bytes (PNG)")
            }
            // WEBP: RIFF .... WEBP
            if (read >= 12 && header[0] == 'R'.code.toByte() && header[1] == 'I'.code.toByte() && header[2] == 'F'.code.toByte() && header[3] == 'F'.code.toByte() &&
                header[8] == 'W'.code.toByte() && header[9] == 'E'.code.toByte() && header[10] == 'B'.code.toByte() && header[11] == 'P'.code.toByte()) {
                Log.d(TAG, "FileRouter: matched IMAGE via magic bytes (WEBP)")
                return Pair(FileType.IMAGE, "magic_bytes (WEBP)")
            }
            // BMP: 42 4D, then the 4-byte size and 4 reserved bytes, which are zero; text that
            // starts with "BM" has none.
            if (read >= 10 && header[0] == 'B'.code.toByte() && header[1] == 'M'.code.toByte() &&
                header[6] == 0.toByte() && header[7] == 0.toByte() && header[8] == 0.toByte() && header[9] == 0.toByte()) {
                Log.d(TAG, "FileRouter: matched IMAGE via magic bytes (BMP)")
                return Pair(FileType.IMAGE, "magic_bytes (BMP)")
            }
            // PDF: %PDF
            if (read >= 4 && header[0] == '%'.code.toByte() && header[1] == 'P'.code.toByte() && header[2] == 'D'.code.toByte() && header[3] == 'F'.code.toByte()) {
                Log.d(TAG, "FileRouter: matched PDF via magic bytes (%PDF)")
                return Pair(FileType.PDF, "magic_bytes (%PDF)")
            }
            // DOCX: PK.. (ZIP magic) + word/document.xml check
            if (header[0] == 0x50.toByte() && header[1] == 0x4B.toByte()) {
                // Only the two "PK" bytes are checked here, which the enclosing read >= 2
                // guarantees. A ZIP without a Word document entry falls through to the OLE, MIME
                // and sniffing checks.
                if (zipContainsWordDocument(context, uri)) {
                    Log.d(TAG, "FileRouter: matched DOCX via magic bytes (PK + word/document.xml)")
                    return Pair(FileType.DOCX, "magic_bytes (PK / word/document.xml)")
                }
            }
            // LEGACY_DOC: OLE CFB Compound Document
            if (read >= OLE_DOC_MAGIC.size && startsWithBytes(header, OLE_DOC_MAGIC)) {
                Log.d(TAG, "FileRouter: matched LEGACY_DOC via magic bytes (OLE CFB)")
                return Pair(FileType.LEGACY_DOC, "magic_bytes (legacy .doc OLE)")
            }
        }

        // 3) MIME (no OCTET_STREAM)
        if (!mimeType.isNullOrBlank() && mimeType != "application/octet-stream" && mimeType != "*/*") {
            // The value is lowercased so that "Image/PNG" still matches the "image/" prefix.
            val mime = mimeType.lowercase()
            if (mime.startsWith("image/")) {
                Log.d(TAG, "FileRouter: matched IMAGE via MIME ($mimeType)")
                return Pair(FileType.IMAGE, "MIME ($mimeType)")
            }
            if (mime.startsWith("text/")) {
                Log.d(TAG, "FileRouter: matched TEXT via MIME ($mimeType)")
                return Pair(FileType.TEXT, "MIME ($mimeType)")
            }
        }

        // 4) SNIFFING: Read up to 4KB and validate UTF-8
        if (read > 0) {
            // Only the first read bytes are judged, so a file that is valid UTF-8 for its first
            // 4096 bytes counts as TEXT whatever follows.
            if (isValidUtf8(header, read)) {
                Log.d(TAG, "FileRouter: matched TEXT via 4KB UTF-8 sniffing (no null bytes)")
                return Pair(FileType.TEXT, "sniffing (valid UTF-8 text)")
            }
        }

        // 5) UNSUPPORTED fallback
        Log.d(TAG, "FileRouter: no match found, fallback to UNSUPPORTED")
        return Pair(FileType.UNSUPPORTED, "fallback (unsupported)")
    }

    /**
     * Opens a fresh stream because the header stream is already closed, and scans at most 100
     * entries. It returns false if the stream is null, if no entry matches, or if any exception
     * occurs, such as a corrupt archive.
     */
    private fun zipContainsWordDocument(context: Context, uri: Uri): Boolean {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                ZipInputStream(stream).use { zip ->
                    var entry = zip.nextEntry
                    var iterations = 0
                    while (entry != null && iterations < 100) {
                        // For example, " Docs\Word\Document.xml" becomes "docs/word/document.xml",
                        // which matches the endsWith test. A document nested under any folder is
                        // accepted.
                        val name = entry.name.trim().lowercase().replace('\\', '/')
                        if (name == "word/document.xml" || name.endsWith("/word/document.xml")) {
                            return true
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                        iterations++
                    }
                }
            }
            // This line is reached when the stream is null, when the entries run out, or when the
            // 100-entry limit stops the loop.
            false
        } catch (e: Exception) {
            Log.d(TAG, "FileRouter: zip inspection error: ${e.message}")
            false
        }
    }

    /**
     * Compares prefix against the first prefix.size bytes. It returns false if the buffer is
     * shorter than the prefix.
     */
    private fun startsWithBytes(buffer: ByteArray, prefix: ByteArray): Boolean {
        if (buffer.size < prefix.size) return false
        for (i in prefix.indices) {
            if (buffer[i] != prefix[i]) return false
        }
        return true
    }

    private fun isValidUtf8(bytes: ByteArray, length: Int): Boolean {
        // An empty read is never treated as text, so an empty file falls through to UNSUPPORTED
        // unless its extension or MIME type matched.
        if (length <= 0) return false
        // Any null byte means the content is treated as binary
        for (i in 0 until length) {
            if (bytes[i] == 0.toByte()) return false
        }
        return try {
            val decoder = StandardCharsets.UTF_8.newDecoder()
            // REPORT makes decode throw CharacterCodingException on a bad sequence instead of
            // substituting a replacement character, so any invalid byte yields false.
            decoder.onMalformedInput(CodingErrorAction.REPORT)
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
            // The wrap is limited to length, so unread zero bytes at the end of the buffer are
            // never decoded.
            decoder.decode(ByteBuffer.wrap(bytes, 0, length))
            true
        } catch (e: CharacterCodingException) {
            false
        }
    }

    /**
     * A single read call may return fewer bytes than requested, so the loop keeps reading until
     * the buffer is full or the stream returns -1. It gives back the number of bytes filled, which
     * is 0 for an empty stream.
     */
    private fun InputStream.readFully(buffer: ByteArray): Int {
        var totalRead = 0
        while (totalRead < buffer.size) {
            val count = read(buffer, totalRead, buffer.size - totalRead)
            if (count == -1) break
            totalRead += count
        }
        return totalRead
    }
}
