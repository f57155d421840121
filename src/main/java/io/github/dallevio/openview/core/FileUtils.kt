package io.github.dallevio.openview.core

import java.util.Locale

/**
 * Utility functions for handling file types and formatting.
 */
object FileUtils {
    
    private val CODE_EXTENSIONS = setOf(
        "py", "java", "kt", "kts", "cpp", "c", "cc", "h", "hpp", "js", "ts", "jsx", "tsx",
        "html", "htm", "css", "scss", "json", "xml", "md", "markdown", "sh", "bash",
        "yaml", "yml", "sql", "gradle", "rs", "go", "php", "swift"
    )

    /**
     * Determines the file type based on a filename or extension.
     */
    fun detectFileType(extensionOrFileName: String): FileType {
        // Only the text after the last dot counts, case-insensitively: "A.TAR.GZ" gives "gz".
        // Input without a dot gives an empty extension and so UNSUPPORTED.
        val extension = extensionOrFileName.substringAfterLast('.', "").lowercase()
        
        return when {
            // Text and Log formats
            extension == "txt" || extension == "log" || extension == "csv" || extension == "tsv" || extension == "text" -> FileType.TEXT
            
            // Code formats
            extension in CODE_EXTENSIONS -> FileType.CODE
            
            // Documents
            extension == "pdf" -> FileType.PDF
            extension == "docx" -> FileType.DOCX
            extension == "doc" -> FileType.LEGACY_DOC
            
            else -> FileType.UNSUPPORTED
        }
    }

    /**
     * Formats bytes count into readable units (KB, MB, GB).
     */
    fun formatFileSize(bytes: Long): String {
        // Zero and negative counts, such as a size of -1, print as "0 B".
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unitIndex = 0
        // Division stops at GB, so 1536 bytes gives "1.5 KB" but 2048 GB stays "2048.0 GB".
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024.0
            unitIndex++
        }
        // The decimal separator follows the device locale, e.g. "1,5 KB".
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unitIndex])
    }
}
