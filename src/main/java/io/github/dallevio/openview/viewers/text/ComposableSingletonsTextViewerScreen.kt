/*
 * Holds stateless composable lambdas for the text viewer's fixed UI pieces: an empty-file message,
 * a loading row, a search placeholder, and previous, next and close search icons. Each is a val on
 * an object, so each lambda instance is created once and reused wherever it is passed as slot
 * content. Colors, type styles and strings are read from MaterialTheme and string resources at
 * composition time, so they follow the current theme and locale.
 */
package io.github.dallevio.openview.viewers.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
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

object ComposableSingletonsTextViewerScreen {
  /**
   * The ColumnScope receiver means this can only be invoked inside a Column. It nests its own
   * full-width Column that stacks the icon and text from the top and centers them horizontally.
   */
  val emptyStateColumn: @Composable ColumnScope.() -> Unit =
      {
        Column(
            modifier = Modifier.fillMaxWidth().padding(Dimens.spaceLarge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
              // The icon is decorative, so its null contentDescription makes accessibility
              // services skip it and leaves the text below to describe the state.
              Icon(
                  imageVector = Icons.Outlined.Description,
                  contentDescription = null,
                  modifier = Modifier.size(Dimens.heroIconSize),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant)
              Spacer(modifier = Modifier.height(Dimens.spaceMedium))
              // TextAlign.Center centers wrapped lines inside the Text, while the parent's
              // horizontalAlignment only centers the Text box itself.
              Text(
                  text = stringResource(R.string.viewer_empty_file),
                  style = MaterialTheme.typography.titleMedium,
                  color = MaterialTheme.colorScheme.onSurface,
                  textAlign = TextAlign.Center)
            }
      }

  /**
   * The LazyItemScope receiver means this is meant to be emitted as an item in a lazy list.
   * fillMaxWidth with Center alignment keeps the spinner in the middle of that row.
   */
  val loadingIndicator: @Composable LazyItemScope.() -> Unit =
      {
        Box(
            modifier = Modifier.fillMaxWidth().padding(Dimens.spaceMedium),
            contentAlignment = Alignment.Center) {
              // No progress value is given, so the spinner is indeterminate and animates
              // continuously.
              CircularProgressIndicator(
                  modifier = Modifier.size(Dimens.iconSizeMedium),
                  color = MaterialTheme.colorScheme.primary)
            }
      }

  /**
   * There is no receiver, so this fits any plain composable slot.
   */
  val searchPlaceholder: @Composable () -> Unit =
      {
        Text(
            text = stringResource(R.string.search_placeholder),
            style = MaterialTheme.typography.bodyMedium)
      }

  /**
   * Unlike the empty-state icon, this carries a content description because the arrow alone is the
   * only label for the action.
   */
  val searchPrevIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = stringResource(R.string.action_search_prev),
            tint = MaterialTheme.colorScheme.onSurface)
      }

  /**
   * The down arrow pairs with the up arrow above and uses the same onSurface tint.
   */
  val searchNextIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(R.string.action_search_next),
            tint = MaterialTheme.colorScheme.onSurface)
      }

  /**
   * The close icon uses the same tint as the arrows, so all three search controls match.
   */
  val searchCloseIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.action_search_close),
            tint = MaterialTheme.colorScheme.onSurface)
      }
}
