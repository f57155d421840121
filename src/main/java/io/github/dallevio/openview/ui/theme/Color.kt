package io.github.dallevio.openview.ui.theme

import androidx.compose.ui.graphics.Color

// ── Light Theme ──────────────────────────────────────────────────────────
// Primary - Blue
val accentBlue = Color(0xFF1D63ED)
/**
 * All values are 0xAARRGGBB with alpha FF, so every color in this file except transparent is fully
 * opaque.
 */
val accentBlueLight = Color(0xFFE8F0FE)
val accentBlueDark = Color(0xFF17387A)

// Neutral Surfaces
val transparent = Color.Transparent

val backgroundLight = Color(0xFFF8F9FA)
val surfaceLight = Color(0xFFFFFFFF)
val surfaceVariantLight = Color(0xFFF1F3F5)
val textPrimaryLight = Color(0xFF1E2022)
val textSecondaryLight = Color(0xFF5F6368)
val outlineLight = Color(0xFFE0E3E7)
val outlineVariantLight = Color(0xFFECEEF1)

// ── Dark Theme ───────────────────────────────────────────────────────────
val backgroundDark = Color(0xFF121418)
val surfaceDark = Color(0xFF1C1F26)
val surfaceVariantDark = Color(0xFF242832)
val textPrimaryDark = Color(0xFFF0F2F5)
val textSecondaryDark = Color(0xFFA6ADBB)
val outlineDark = Color(0xFF2D323E)
val outlineVariantDark = Color(0xFF383E4D)

// ── Theme: Red ───────────────────────────────────────────────────────────
val accentRed = Color(0xFFD32F2F)
val accentRedLight = Color(0xFFFFEBEE)

// Red Theme
val backgroundRed = Color(0xFFFFFFFF)
/**
 * This is the same white as backgroundRed, so this theme has no tonal step between surface and
 * background.
 */
val surfaceRed = Color(0xFFFFFFFF)
val surfaceVariantRed = Color(0xFFFBF4F4)
val textPrimaryRed = Color(0xFF1F1F1F)
val textSecondaryRed = Color(0xFF6E5656)
val outlineRed = Color(0xFFE8D4D4)
val outlineVariantRed = Color(0xFFF3E7E7)

// ── Theme: Forest (Green) ───────────────────────────────────────────────
val accentForest = Color(0xFF10B981)
val accentForestContainer = Color(0xFF064E3B)

// Forest Theme
val backgroundForest = Color(0xFF0D1914)
/**
 * Forest backgrounds are near-black like the Dark set, which is why its text colors are the light
 * ones.
 */
val surfaceForest = Color(0xFF15261F)
val surfaceVariantForest = Color(0xFF1D352B)
val textPrimaryForest = Color(0xFFE2F1EB)
val textSecondaryForest = Color(0xFFA3C2B5)
val outlineForest = Color(0xFF264538)
val outlineVariantForest = Color(0xFF315848)

// File Type Colors
val fileTypePdfLight = Color(0xFFD32F2F)
val fileTypePdfDark = Color(0xFFEF5350)
/**
 * This equals accentRedLight, and fileTypePdfLight equals accentRed. They are separate vals, so
 * editing one does not move the other.
 */
val fileTypePdfContainerLight = Color(0xFFFFEBEE)
val fileTypePdfContainerDark = Color(0xFF3B1A1C)

val fileTypeWordLight = Color(0xFF1976D2)
val fileTypeWordDark = Color(0xFF42A5F5)
val fileTypeWordContainerLight = Color(0xFFE3F2FD)
val fileTypeWordContainerDark = Color(0xFF142B44)

val fileTypeTextLight = Color(0xFF2E7D32)
val fileTypeTextDark = Color(0xFF66BB6A)
val fileTypeTextContainerLight = Color(0xFFE8F5E9)
val fileTypeTextContainerDark = Color(0xFF16321B)

val fileTypeCodeLight = Color(0xFF7B1FA2)
val fileTypeCodeDark = Color(0xFFAB47BC)
val fileTypeCodeContainerLight = Color(0xFFF3E5F5)
val fileTypeCodeContainerDark = Color(0xFF31153B)

// Code syntax highlighting
val syntaxKeywordLight = Color(0xFF7B1FA2)
val syntaxKeywordDark = Color(0xFFBA68C8)
/**
 * syntaxStringLight equals fileTypeTextLight, and syntaxKeywordLight equals fileTypeCodeLight.
 * They are independent vals and can drift apart.
 */
val syntaxStringLight = Color(0xFF2E7D32)
val syntaxStringDark = Color(0xFF81C784)
val syntaxCommentLight = Color(0xFF6B7280)
val syntaxCommentDark = Color(0xFF9CA3AF)
val syntaxNumberLight = Color(0xFFD97706)
val syntaxNumberDark = Color(0xFFFBBF24)

// Code gutter
val gutterBackgroundLight = Color(0xFFF1F3F5)
/**
 * gutterBackgroundLight equals surfaceVariantLight, so the light gutter shares the variant surface
 * tone.
 */
val gutterBackgroundDark = Color(0xFF181B21)
val gutterTextLight = Color(0xFF8C919A)
val gutterTextDark = Color(0xFF636B78)

// Search highlights
val searchHighlightLight = Color(0xFFFFF176)
val searchHighlightDark = Color(0xFF856404)
/**
 * The current match uses orange against the yellow of other matches, so keep the two colors
 * clearly different.
 */
val searchHighlightCurrentLight = Color(0xFFFFB74D)
val searchHighlightCurrentDark = Color(0xFFD84315)
