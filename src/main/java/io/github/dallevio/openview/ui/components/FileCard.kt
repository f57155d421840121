package io.github.dallevio.openview.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import io.github.dallevio.openview.R
import io.github.dallevio.openview.data.files.DeviceDocumentScanner
import io.github.dallevio.openview.ui.home.HomeTab
import io.github.dallevio.openview.ui.theme.Dimens
import io.github.dallevio.openview.ui.theme.LocalFileTypeColors

/**
 * Recent file row: a type tile coloured by the extension's tab, the name, the subtitle and an
 * overflow menu whose only entry removes the file from the recents list.
 */
@Composable
fun FileCard(
    fileName: String,
    subtitle: String,
    extension: String,
    onClick: () -> Unit,
    onDeleteClicked: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }

    FileRowCard(onClick = onClick) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Dimens.spaceMedium, top = Dimens.spaceSmall, bottom = Dimens.spaceSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same extension-to-tab mapping as the device scan, so a file gets one colour in
            // both lists; unknown extensions fall into Text.
            FileTypeTile(DeviceDocumentScanner.mapExtensionToTab(extension), Dimens.iconSizeMedium)
            Spacer(modifier = Modifier.width(Dimens.spaceMedium))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The menu is anchored to this Box, so it opens beside the overflow button.
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = stringResource(R.string.home_more_options),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(text = stringResource(R.string.home_remove_from_recents)) },
                        onClick = {
                            menuExpanded = false
                            onDeleteClicked()
                        },
                    )
                }
            }
        }
    }
}

/**
 * The outlined card of a file row: one style for the recent and the device document lists.
 */
@Composable
internal fun FileRowCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.cornerLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationNone),
        border = BorderStroke(Dimens.borderThin, MaterialTheme.colorScheme.outline),
        content = content,
    )
}

/**
 * The type tile of a file row: the tab's icon on its container colour.
 */
@Composable
internal fun FileTypeTile(tab: HomeTab, iconSize: Dp) {
    val fileTypeColors = LocalFileTypeColors.current
    val (icon, tint, container) = when (tab) {
        HomeTab.PDF -> Triple(Icons.Default.PictureAsPdf, fileTypeColors.pdf, fileTypeColors.pdfContainer)
        HomeTab.WORD -> Triple(Icons.Default.Description, fileTypeColors.word, fileTypeColors.wordContainer)
        HomeTab.CODE -> Triple(Icons.Default.Code, fileTypeColors.code, fileTypeColors.codeContainer)
        HomeTab.TEXT, HomeTab.ALL ->
            Triple(Icons.AutoMirrored.Filled.TextSnippet, fileTypeColors.text, fileTypeColors.textContainer)
    }
    Box(
        modifier = Modifier
            .size(Dimens.iconTileSize)
            .background(container, RoundedCornerShape(Dimens.cornerSmall)),
        contentAlignment = Alignment.Center,
    ) {
        // The name beside the tile already identifies the file, so the icon is not announced
        // separately.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}
