package io.github.dallevio.openview.ui.theme

import androidx.compose.ui.graphics.Color

// ── Light Theme ──────────────────────────────────────────────────────────
// Primary - Blue
val AccentBlue = Color(0xFF1D63ED)
/**
 * All values are 0xAARRGGBB with alpha FF, so every color in this file except Transparent is fully
 * opaque.
 */
val AccentBlueLight = Color(0xFFE8F0FE)
val AccentBlueDark = Color(0xFF17387A)

// Neutral Surfaces
val Transparent = Color.Transparent

val BackgroundLight = Color(0xFFF8F9FA)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF1F3F5)
val TextPrimaryLight = Color(0xFF1E2022)
val TextSecondaryLight = Color(0xFF5F6368)
val OutlineLight = Color(0xFFE0E3E7)
val OutlineVariantLight = Color(0xFFECEEF1)

// ── Dark Theme ───────────────────────────────────────────────────────────
val BackgroundDark = Color(0xFF121418)
val SurfaceDark = Color(0xFF1C1F26)
val SurfaceVariantDark = Color(0xFF242832)
val TextPrimaryDark = Color(0xFFF0F2F5)
val TextSecondaryDark = Color(0xFFA6ADBB)
val OutlineDark = Color(0xFF2D323E)
val OutlineVariantDark = Color(0xFF383E4D)

// ── Theme: Red ───────────────────────────────────────────────────────────
val AccentRed = Color(0xFFD32F2F)
val AccentRedLight = Color(0xFFFFEBEE)

// Red Theme
val BackgroundRed = Color(0xFFFFFFFF)
/**
 * This is the same white as BackgroundRed, so this theme has no tonal step between surface and
 * background.
 */
val SurfaceRed = Color(0xFFFFFFFF)
val SurfaceVariantRed = Color(0xFFFBF4F4)
val TextPrimaryRed = Color(0xFF1F1F1F)
val TextSecondaryRed = Color(0xFF6E5656)
val OutlineRed = Color(0xFFE8D4D4)
val OutlineVariantRed = Color(0xFFF3E7E7)

// ── Theme: Forest (Green) ───────────────────────────────────────────────
val AccentForest = Color(0xFF10B981)
val AccentForestContainer = Color(0xFF064E3B)

// Forest Theme
val BackgroundForest = Color(0xFF0D1914)
/**
 * Forest backgrounds are near-black like the Dark set, which is why its text colors are the light
 * ones.
 */
val SurfaceForest = Color(0xFF15261F)
val SurfaceVariantForest = Color(0xFF1D352B)
val TextPrimaryForest = Color(0xFFE2F1EB)
val TextSecondaryForest = Color(0xFFA3C2B5)
val OutlineForest = Color(0xFF264538)
val OutlineVariantForest = Color(0xFF315848)

// File Type Colors
val FileTypePdfLight = Color(0xFFD32F2F)
val FileTypePdfDark = Color(0xFFEF5350)
/**
 * This equals AccentRedLight, and FileTypePdfLight equals AccentRed. They are separate vals, so
 * editing one does not move the other.
 */
val FileTypePdfContainerLight = Color(0xFFFFEBEE)
val FileTypePdfContainerDark = Color(0xFF3B1A1C)

val FileTypeWordLight = Color(0xFF1976D2)
val FileTypeWordDark = Color(0xFF42A5F5)
val FileTypeWordContainerLight = Color(0xFFE3F2FD)
val FileTypeWordContainerDark = Color(0xFF142B44)

val FileTypeTextLight = Color(0xFF2E7D32)
val FileTypeTextDark = Color(0xFF66BB6A)
val FileTypeTextContainerLight = Color(0xFFE8F5E9)
val FileTypeTextContainerDark = Color(0xFF16321B)

val FileTypeCodeLight = Color(0xFF7B1FA2)
val FileTypeCodeDark = Color(0xFFAB47BC)
val FileTypeCodeContainerLight = Color(0xFFF3E5F5)
val FileTypeCodeContainerDark = Color(0xFF31153B)

// Code syntax highlighting
val SyntaxKeywordLight = Color(0xFF7B1FA2)
val SyntaxKeywordDark = Color(0xFFBA68C8)
/**
 * SyntaxStringLight equals FileTypeTextLight, and SyntaxKeywordLight equals FileTypeCodeLight.
 * They are independent vals and can drift apart.
 */
val SyntaxStringLight = Color(0xFF2E7D32)
val SyntaxStringDark = Color(0xFF81C784)
val SyntaxCommentLight = Color(0xFF6B7280)
val SyntaxCommentDark = Color(0xFF9CA3AF)
val SyntaxNumberLight = Color(0xFFD97706)
val SyntaxNumberDark = Color(0xFFFBBF24)

// Code gutter
val GutterBackgroundLight = Color(0xFFF1F3F5)
/**
 * GutterBackgroundLight equals SurfaceVariantLight, so the light gutter shares the variant surface
 * tone.
 */
val GutterBackgroundDark = Color(0xFF181B21)
val GutterTextLight = Color(0xFF8C919A)
val GutterTextDark = Color(0xFF636B78)

// Search highlights
val SearchHighlightLight = Color(0xFFFFF176)
val SearchHighlightDark = Color(0xFF856404)
/**
 * The current match uses orange against the yellow of other matches, so keep the two colors
 * clearly different.
 */
val SearchHighlightCurrentLight = Color(0xFFFFB74D)
val SearchHighlightCurrentDark = Color(0xFFD84315)
