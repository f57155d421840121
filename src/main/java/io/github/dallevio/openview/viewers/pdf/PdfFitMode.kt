package io.github.dallevio.openview.viewers.pdf

/**
 * PDF fit mode configuration.
 * Controls how the PDF page fits in the viewport.
 */
enum class PdfFitMode {
    /**
     * Default for Content.fitMode.
     */
    FIT_WIDTH,
    FIT_PAGE,
}
