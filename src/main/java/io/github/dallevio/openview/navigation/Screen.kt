/*
 * Lists the app's navigation destinations, each a singleton object carrying its route string.
 */
package io.github.dallevio.openview.navigation

/**
 * Because the class is sealed, every destination is declared here, so a when over Screen can be
 * exhaustive. All route strings are distinct, and new ones should stay unique.
 */
sealed class Screen(val route: String) {
    object Home          : Screen("home")
    object PdfViewer     : Screen("viewer_pdf")
    object ImageViewer   : Screen("viewer_image")
    object CodeViewer    : Screen("viewer_code")
    object TextViewer    : Screen("viewer_text")
    object DocxViewer    : Screen("viewer_docx")
    object Unsupported   : Screen("viewer_unsupported")
    object About         : Screen("about")
    object Settings      : Screen("settings")
}
