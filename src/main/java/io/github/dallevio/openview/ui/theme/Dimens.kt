package io.github.dallevio.openview.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    // Spacing
    val spaceNone = 0.dp
    val spaceExtraSmall = 4.dp
    val spaceSmall = 8.dp
    val spaceMedium = 16.dp
    val spaceLarge = 24.dp
    val spaceExtraLarge = 32.dp
    val spaceHuge = 48.dp

    // Corner radii
    val cornerSmall = 12.dp
    val cornerMedium = 16.dp
    val cornerLarge = 20.dp
    val cornerExtraLarge = 24.dp
    /**
     * A corner radius is capped at half the shape's height, so 32dp gives fully round ends only on
     * elements up to 64dp tall.
     */
    val cornerPill = 32.dp

    // Borders & elevation
    val borderThin = 1.dp
    val borderFocus = 2.dp
    val elevationNone = 0.dp
    val elevationLow = 2.dp
    val elevationMedium = 4.dp

    // Touch targets
    val minTouchTarget = 56.dp

    // Icons
    val iconSizeSmall = 20.dp
    val iconSizeMedium = 26.dp
    val iconSizeLarge = 32.dp
    /**
     * This is the same 56dp as minTouchTarget and searchBarHeight, so a tile meets the minimum
     * touch size.
     */
    val iconTileSize = 56.dp
    val heroIconSize = 64.dp

    // Content
    val maxContentWidth = 680.dp
    val searchBarHeight = 56.dp
    val searchBarCorner = 16.dp

    // Code viewer
    val codeGutterWidth = 48.dp
    val codeLineHeight = 24.dp
    val codeGutterPadding = 6.dp
    val dividerThickness = 1.dp

    // Document element dimensions
    val tableCellPadding = 10.dp
    val tableBorderWidth = 1.dp
    val tableCornerRadius = 8.dp
    val badgePaddingHorizontal = 10.dp
    val badgePaddingVertical = 4.dp
    val pdfPageSpacing = 16.dp
    val pageIndicatorPadding = 8.dp

    // Document content spacing
    val heading1Spacing = 20.dp
    /**
     * Heading gaps shrink from 20 to 16 to 12, then 8 for paragraphs. Keep that order so the
     * levels stay visually ranked.
     */
    val heading2Spacing = 16.dp
    val heading3Spacing = 12.dp
    val paragraphSpacing = 8.dp
    val listItemSpacing = 6.dp
    val tableSpacing = 16.dp

    // Dialog sizing
    val jumpDialogWidth = 320.dp

    // Custom scrollbar
    val scrollbarTrackWidth = 8.dp
    /**
     * The thumb matches the track width, so it fills the track horizontally.
     */
    val scrollbarThumbWidth = 8.dp
    // Minimum thumb height.
    val scrollbarThumbMinHeight = 48.dp
    // Minimum drag-target width for touch (wider than the visible track).
    val scrollbarTouchTargetWidth = 48.dp
    /**
     * 4dp is half the 8dp thumb width, so the thumb ends are fully rounded.
     */
    val scrollbarCornerRadius = 4.dp

    // Device document icon — larger than iconSizeSmall but smaller than iconSizeLarge
    val deviceDocumentIconSize = 24.dp

    // Progress indicator stroke and card inner padding
    val strokeSmall = 2.dp
    val cardPadding = 16.dp

    // Text separators
    val separator = " • "
    val dot = "•"
    val enDash = "–"
}
