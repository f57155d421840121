package io.github.dallevio.openview.core

/**
 * Enum representing different types of supported files.
 */
enum class FileType {
    TEXT,
    CODE,
    PDF,
    DOCX,
    LEGACY_DOC,
    IMAGE,
    /**
     * Returned by detectFileType whenever no extension rule matches.
     */
    UNSUPPORTED
}
