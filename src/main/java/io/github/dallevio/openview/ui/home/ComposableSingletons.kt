/*
 * Holds fixed pieces of home-screen UI as composable lambdas stored in vals of a single object, so
 * each lambda is built once and then reused wherever it is passed. Each receiver type matches the
 * slot the lambda fills: RowScope for horizontally laid out content such as a button body,
 * ColumnScope for card content, and LazyItemScope for items of a lazy list. Text and colors come
 * from stringResource and MaterialTheme each time a lambda composes, so they follow the current
 * locale and theme. The scanning card does not declare its own body; it passes the
 * scanningDocumentsCardContent lambda in as its content.
 */
package io.github.dallevio.openview.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
    val openFileButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The Text placed after this icon already names the action, so the icon itself has no
            // content description.
            Icon(
                imageVector = Icons.Default.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(Dimens.iconSizeMedium),
            )
            // Puts a spaceSmall gap between the icon and the label in the row.
            Spacer(modifier = Modifier.width(Dimens.spaceSmall))
            Text(
                text = stringResource(R.string.home_open_file_button),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    val infoIcon: @Composable () -> Unit =
        @Composable {
            // This icon is shown without any text beside it, so its content description is the
            // only label accessibility services can announce.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = stringResource(R.string.action_info),
                modifier = Modifier.size(Dimens.iconSizeMedium),
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
    val settingsIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = stringResource(R.string.action_settings),
                modifier = Modifier.size(Dimens.iconSizeMedium),
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
    val scanningDocumentsCardContent: @Composable ColumnScope.() -> Unit =
        @Composable {
            // A full-width Box with Alignment.Center keeps the message centered horizontally
            // inside the card, whatever its length.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(Dimens.spaceMedium),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.home_scanning_documents),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    val deviceDocumentsHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The top padding leaves a gap between this header and the list item above it.
            Text(
                text = stringResource(R.string.home_device_documents_header),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = Dimens.spaceSmall),
            )
        }
    val recentFilesHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.home_recent_files_header),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = Dimens.spaceSmall),
            )
        }
    val scanningDocumentsCard: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The test tag lets UI tests find this card by the string "scanning_documents_card".
            Card(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("scanning_documents_card"),
                shape = RoundedCornerShape(Dimens.cornerLarge),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                border =
                    BorderStroke(
                        Dimens.borderThin,
                        MaterialTheme.colorScheme.outline,
                    ),
                content = scanningDocumentsCardContent,
            )
        }
    val storagePermissionButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // No style is set, so the text takes LocalTextStyle from the content around it and
            // only overrides the weight.
            Text(
                text = stringResource(R.string.home_storage_permission_button),
                fontWeight = FontWeight.Bold,
            )
        }
}
