/*
 * Routes the app between its screens and opens the matching file viewer whenever the shared
 * OpenFileSession state changes. The session state is collected as Compose state, and an effect
 * keyed on it maps each Ready file type to a viewer route, or sends an Error to the unsupported
 * screen. The NavHost then registers every route. Each viewer's back action clears the session
 * before popping, so routing is driven both by the session and by explicit user navigation.
 */
package io.github.dallevio.openview.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.github.dallevio.openview.core.FileType
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.about.AboutScreen
import io.github.dallevio.openview.ui.home.HomeScreen
import io.github.dallevio.openview.ui.settings.SettingsScreen
import io.github.dallevio.openview.viewers.code.CodeViewerScreen
import io.github.dallevio.openview.viewers.docx.DocxViewerScreen
import io.github.dallevio.openview.viewers.image.ImageViewerScreen
import io.github.dallevio.openview.viewers.pdf.PdfViewerScreen
import io.github.dallevio.openview.viewers.text.TextViewerScreen
import io.github.dallevio.openview.viewers.unsupported.UnsupportedFileScreen

/**
 * Host del NavGraph de OpenView.
 *
 * Observa [OpenFileSession] y navega automáticamente al viewer correcto
 * cuando llega un [OpenFileSessionState.Ready].
 * Cuando llega un Error, muestra la pantalla de archivo no soportado.
 *
 * Reglas:
 * - No decide el parser.
 * - No abre archivos.
 * - Solo enruta según la sesión.
 * - El botón "Volver" en cualquier viewer resetea [OpenFileSession] y navega hacia atrás.
 */
@Composable
fun OpenViewNavGraph(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    startDestination: String = Screen.Home.route
) {
    // Collection follows the host lifecycle, so updates emitted while the screen is stopped arrive
    // only when it is started again.
    val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()

    // Observar cambios del estado de sesión para navegar al viewer correcto
    LaunchedEffect(sessionState) {
        // The effect restarts only when the new state is unequal to the previous one. Re-emitting
        // an equal state does not navigate again.
        when (val state = sessionState) {
            is OpenFileSessionState.Ready -> {
                // The when has no else branch, so adding a FileType value forces a route choice
                // here at compile time.
                val targetRoute = when (state.fileInfo.fileType) {
                    FileType.TEXT        -> Screen.TextViewer.route
                    FileType.CODE        -> Screen.CodeViewer.route
                    FileType.PDF         -> Screen.PdfViewer.route
                    FileType.DOCX        -> Screen.DocxViewer.route
                    FileType.IMAGE       -> Screen.ImageViewer.route
                    // Legacy .doc files share the unsupported screen with truly unknown types,
                    // just as Error states do below.
                    FileType.LEGACY_DOC  -> Screen.Unsupported.route
                    FileType.UNSUPPORTED -> Screen.Unsupported.route
                }
                // Example: a Ready CODE state arrives while Home is shown. The current route is
                // Home's, which differs from CodeViewer's, so CodeViewer is pushed above Home. If
                // the effect runs again while CodeViewer is already on top, nothing is pushed,
                // which avoids a duplicate viewer entry on the back stack.
                val currentRoute = navController.currentDestination?.route
                if (currentRoute != targetRoute) {
                    navController.navigate(targetRoute)
                }
            }
            is OpenFileSessionState.Error -> {
                // Same guard as above, so repeated errors do not stack several unsupported
                // screens.
                val currentRoute = navController.currentDestination?.route
                if (currentRoute != Screen.Unsupported.route) {
                    navController.navigate(Screen.Unsupported.route)
                }
            }
            else -> Unit // Otros estados → quedarse donde estamos
        }
    }

    // startDestination is only read for the first graph; later changes to the parameter do not
    // rebuild the back stack.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        // ── Pantalla principal ────────────────────────────────────────────────
        composable(Screen.Home.route) {
            // Home only links to Settings and About; viewers are reached solely through session
            // state.
            HomeScreen(
                onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                onNavigateToAbout    = { navController.navigate(Screen.About.route) }
            )
        }

        // About can also be opened from Settings, so navigating up from About then returns to
        // Settings.
        composable(Screen.Settings.route) {
            SettingsScreen(
                onNavigateUp = { navController.navigateUp() },
                onNavigateToAbout = { navController.navigate(Screen.About.route) }
            )
        }

        composable(Screen.About.route) {
            AboutScreen(
                onBack = { navController.navigateUp() }
            )
        }

        // ── Pantallas de viewer ───────────────────────────────────────────────
        composable(Screen.TextViewer.route) {
            // Back clears the session before popping, so the file that opened this viewer is no
            // longer Ready after leaving it.
            TextViewerScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }

        composable(Screen.CodeViewer.route) {
            CodeViewerScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }

        composable(Screen.PdfViewer.route) {
            PdfViewerScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }

        composable(Screen.DocxViewer.route) {
            DocxViewerScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }

        composable(Screen.ImageViewer.route) {
            ImageViewerScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }

        composable(Screen.Unsupported.route) {
            // Reached from Error states and from LEGACY_DOC or UNSUPPORTED files, and it clears
            // the session on back exactly like the viewers.
            UnsupportedFileScreen(
                onNavigateUp = {
                    OpenFileSession.reset()
                    navController.navigateUp()
                }
            )
        }
    }
}
