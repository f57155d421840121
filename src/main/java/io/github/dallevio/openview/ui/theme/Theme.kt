/*
 * Turns a theme mode into a Material 3 color scheme plus the app's own file-type and syntax
 * palettes, and installs them around composable content. OpenViewTheme resolves the mode, either
 * given directly or taken from the system dark setting, and picks one of four private color
 * schemes. It then decides whether the mode is dark, builds matching FileTypeColors and
 * SyntaxColors, and provides them through the two composition locals. Finally it wraps the content
 * in MaterialTheme with the shared Typography and corner shapes.
 */
package io.github.dallevio.openview.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import io.github.dallevio.openview.ui.settings.AppThemeMode

/** Provides the active [SyntaxColors] instance to descendant composables. */
val LocalSyntaxColors: ProvidableCompositionLocal<SyntaxColors> = staticCompositionLocalOf {
    // This factory runs only when a composable reads the local with no OpenViewTheme provider
    // above it. It falls back to the light syntax palette.
    SyntaxColors(
        keyword = syntaxKeywordLight,
        string = syntaxStringLight,
        comment = syntaxCommentLight,
        number = syntaxNumberLight,
        gutterBackground = gutterBackgroundLight,
        gutterText = gutterTextLight,
        searchHighlight = searchHighlightLight,
        searchHighlightCurrent = searchHighlightCurrentLight
    )
}

/** Provides the active [FileTypeColors] instance to descendant composables. */
val LocalFileTypeColors: ProvidableCompositionLocal<FileTypeColors> = staticCompositionLocalOf {
    // The fallback matches the light branch built in OpenViewTheme, so the two lists must be
    // changed together.
    FileTypeColors(
        pdf = fileTypePdfLight,
        pdfContainer = fileTypePdfContainerLight,
        word = fileTypeWordLight,
        wordContainer = fileTypeWordContainerLight,
        text = fileTypeTextLight,
        textContainer = fileTypeTextContainerLight,
        code = fileTypeCodeLight,
        codeContainer = fileTypeCodeContainerLight
    )
}

/**
 * Primary and secondary share the same accent and container colors, so secondary-styled components
 * look like primary ones.
 */
private val OpenViewLightColorScheme: ColorScheme = lightColorScheme(
    primary = accentBlue,
    onPrimary = Color.White,
    primaryContainer = accentBlueLight,
    onPrimaryContainer = Color(0xFF0F3275),
    secondary = accentBlue,
    onSecondary = Color.White,
    secondaryContainer = accentBlueLight,
    onSecondaryContainer = Color(0xFF0F3275),
    background = backgroundLight,
    onBackground = textPrimaryLight,
    surface = surfaceLight,
    onSurface = textPrimaryLight,
    surfaceVariant = surfaceVariantLight,
    onSurfaceVariant = textSecondaryLight,
    outline = outlineLight,
    outlineVariant = outlineVariantLight
)

/**
 * Built with darkColorScheme, so any role not listed here keeps the Material dark default.
 */
private val OpenViewDarkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF6B9DFE),
    onPrimary = Color(0xFF0B1F44),
    primaryContainer = accentBlueDark,
    onPrimaryContainer = Color(0xFFD2E3FC),
    secondary = Color(0xFF6B9DFE),
    onSecondary = Color(0xFF0B1F44),
    secondaryContainer = accentBlueDark,
    onSecondaryContainer = Color(0xFFD2E3FC),
    background = backgroundDark,
    onBackground = textPrimaryDark,
    surface = surfaceDark,
    onSurface = textPrimaryDark,
    surfaceVariant = surfaceVariantDark,
    onSurfaceVariant = textSecondaryDark,
    outline = outlineDark,
    outlineVariant = outlineVariantDark
)

/**
 * Built on lightColorScheme, so roles not listed keep light defaults. OpenViewTheme also treats
 * this mode as light when choosing palettes.
 */
private val OpenViewRedColorScheme: ColorScheme = lightColorScheme(
    primary = accentRed,
    onPrimary = Color.White,
    primaryContainer = accentRedLight,
    onPrimaryContainer = Color(0xFFB71C1C),
    secondary = accentRed,
    onSecondary = Color.White,
    secondaryContainer = accentRedLight,
    onSecondaryContainer = Color(0xFFB71C1C),
    background = backgroundRed,
    onBackground = textPrimaryRed,
    surface = surfaceRed,
    onSurface = textPrimaryRed,
    surfaceVariant = surfaceVariantRed,
    onSurfaceVariant = textSecondaryRed,
    outline = outlineRed,
    outlineVariant = outlineVariantRed
)

/**
 * Built with darkColorScheme and treated as dark. Unlike the other three schemes, its secondary
 * colors differ from its primary ones.
 */
private val OpenViewForestColorScheme: ColorScheme = darkColorScheme(
    primary = accentForest,
    onPrimary = Color(0xFF022C22),
    primaryContainer = accentForestContainer,
    onPrimaryContainer = Color(0xFFA7F3D0),
    secondary = Color(0xFF34D399),
    onSecondary = Color(0xFF022C22),
    secondaryContainer = Color(0xFF065F46),
    onSecondaryContainer = Color(0xFFD1FAE5),
    background = backgroundForest,
    onBackground = textPrimaryForest,
    surface = surfaceForest,
    onSurface = textPrimaryForest,
    surfaceVariant = surfaceVariantForest,
    onSurfaceVariant = textSecondaryForest,
    outline = outlineForest,
    outlineVariant = outlineVariantForest
)

/**
 * Only four size roles are set, and each corner radius comes from Dimens. Roles left out, such as
 * extraSmall, keep the Material defaults.
 */
private val OpenViewShapes = Shapes(
    small = RoundedCornerShape(Dimens.cornerSmall),
    medium = RoundedCornerShape(Dimens.cornerMedium),
    large = RoundedCornerShape(Dimens.cornerLarge),
    extraLarge = RoundedCornerShape(Dimens.cornerExtraLarge)
)

/**
 * An explicit mode takes priority; darkTheme matters only when mode is null.
 */
@Composable
fun OpenViewTheme(
    mode: AppThemeMode? = null,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // For example, mode null with the system in dark mode gives DARK, while mode RED with the
    // system dark still gives RED.
    val resolvedMode = mode ?: if (darkTheme) AppThemeMode.DARK else AppThemeMode.LIGHT
    // The when has no else branch, so adding a new mode value stops compilation here until it gets
    // a scheme.
    val colorScheme = when (resolvedMode) {
        AppThemeMode.LIGHT -> OpenViewLightColorScheme
        AppThemeMode.DARK -> OpenViewDarkColorScheme
        AppThemeMode.RED -> OpenViewRedColorScheme
        AppThemeMode.FOREST -> OpenViewForestColorScheme
    }
    // DARK and FOREST count as dark, matching the darkColorScheme builders above; LIGHT and RED
    // count as light.
    val isDark = resolvedMode == AppThemeMode.DARK || resolvedMode == AppThemeMode.FOREST
    // The file-type palette depends only on isDark, so RED shares LIGHT's colors and FOREST shares
    // DARK's.
    val fileTypeColors = if (isDark) {
        FileTypeColors(
            pdf = fileTypePdfDark,
            pdfContainer = fileTypePdfContainerDark,
            word = fileTypeWordDark,
            wordContainer = fileTypeWordContainerDark,
            text = fileTypeTextDark,
            textContainer = fileTypeTextContainerDark,
            code = fileTypeCodeDark,
            codeContainer = fileTypeCodeContainerDark
        )
    } else {
        FileTypeColors(
            pdf = fileTypePdfLight,
            pdfContainer = fileTypePdfContainerLight,
            word = fileTypeWordLight,
            wordContainer = fileTypeWordContainerLight,
            text = fileTypeTextLight,
            textContainer = fileTypeTextContainerLight,
            code = fileTypeCodeLight,
            codeContainer = fileTypeCodeContainerLight
        )
    }
    val syntaxColors = if (isDark) {
        // FOREST uses the same token colors as DARK, but its gutter takes surfaceForest and
        // textSecondaryForest in place of the generic dark gutter colors.
        SyntaxColors(
            keyword = syntaxKeywordDark,
            string = syntaxStringDark,
            comment = syntaxCommentDark,
            number = syntaxNumberDark,
            gutterBackground = if (resolvedMode == AppThemeMode.FOREST) surfaceForest else gutterBackgroundDark,
            gutterText = if (resolvedMode == AppThemeMode.FOREST) textSecondaryForest else gutterTextDark,
            searchHighlight = searchHighlightDark,
            searchHighlightCurrent = searchHighlightCurrentDark
        )
    } else {
        // RED's gutter uses surfaceVariantRed and textSecondaryRed; plain LIGHT uses the generic
        // light gutter colors.
        SyntaxColors(
            keyword = syntaxKeywordLight,
            string = syntaxStringLight,
            comment = syntaxCommentLight,
            number = syntaxNumberLight,
            gutterBackground = if (resolvedMode == AppThemeMode.RED) surfaceVariantRed else gutterBackgroundLight,
            gutterText = if (resolvedMode == AppThemeMode.RED) textSecondaryRed else gutterTextLight,
            searchHighlight = searchHighlightLight,
            searchHighlightCurrent = searchHighlightCurrentLight
        )
    }

    // Both locals are provided outside MaterialTheme, so all content inside sees the palettes
    // chosen for the resolved mode rather than the light fallbacks.
    CompositionLocalProvider(
        LocalFileTypeColors provides fileTypeColors,
        LocalSyntaxColors provides syntaxColors
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            shapes = OpenViewShapes,
            content = content
        )
    }
}
