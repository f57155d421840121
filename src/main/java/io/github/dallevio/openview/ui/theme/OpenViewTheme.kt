/*
 * Exposes the file-type and syntax palettes to composables; each getter reads the composition's
 * current local value, so callers must be composable.
 */
package io.github.dallevio.openview.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object OpenViewTheme {

    val fileTypeColors: FileTypeColors
        @Composable
        @ReadOnlyComposable
        get() = LocalFileTypeColors.current

    val syntaxColors: SyntaxColors
        @Composable
        @ReadOnlyComposable
        get() = LocalSyntaxColors.current
}
