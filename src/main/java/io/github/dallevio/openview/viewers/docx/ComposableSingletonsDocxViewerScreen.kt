/*
 * Holds the DOCX viewer's fixed composable pieces: a placeholder for an empty document, plus the
 * search field's hint text and its previous, next and close icons. Each piece is a val on a
 * singleton object, so it is built once and the same lambda instance is handed out every time. All
 * text comes from string resources and all colours from the theme when the lambda runs, so each
 * piece follows the current locale and colour scheme.
 */
package io.github.dallevio.openview.viewers.docx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

// Shared composable lambdas used by the DOCX viewer screen.
internal object ComposableSingletonsDocxViewerScreen {

  /**
   * The ColumnScope receiver means this can only be invoked inside a Column's content. It then
   * nests its own full-width padded Column, which stacks the icon and message from the top and
   * centres them horizontally.
   */
  val emptyFileContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(Dimens.spaceLarge), verticalArrangement =
            Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // A null content description marks the icon as decorative; the message text below carries
      // the meaning.
      Icon(
          imageVector = Icons.Outlined.Description, contentDescription = null,
          modifier = Modifier.size(Dimens.heroIconSize), tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
      // Keeps a medium gap between the icon and the message.
      Spacer(modifier = Modifier.height(Dimens.spaceMedium))
      // The message uses onSurface while the icon uses the weaker onSurfaceVariant, so the text
      // stands out more.
      Text(
          text = stringResource(R.string.viewer_empty_file),
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center
      )
    }
  }

  /**
   * Hint shown in the empty search field.
   */
  val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.search_placeholder),
        style = MaterialTheme.typography.bodyMedium
    )
  }

  /**
   * Unlike the empty-file icon, the search icons carry content descriptions, so accessibility
   * services can name the action each one stands for.
   */
  val searchPrevIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp, contentDescription =
                stringResource(R.string.action_search_prev),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }

  /**
   * Points down, paired with the next-match label.
   */
  val searchNextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown, contentDescription =
                stringResource(R.string.action_search_next),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }

  /**
   * Labelled as closing the search.
   */
  val searchCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close, contentDescription =
                stringResource(R.string.action_search_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
}
