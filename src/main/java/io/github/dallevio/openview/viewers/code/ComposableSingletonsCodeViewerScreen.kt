/*
 * Supplies ready-made composable lambdas for the code viewer: a placeholder for an empty file, a
 * spinner footer for a lazy list, and the search bar's hint text and its previous, next and close
 * icons. Each lambda is a val on a singleton object, so it is built once and the same instance is
 * passed on every recomposition. The receivers set where each can be called: emptyFileMessage
 * needs a ColumnScope, loadMoreFooter a LazyItemScope as a lazy list item, and the rest take no
 * receiver. Strings come from stringResource when composed, so they follow the current locale.
 */
package io.github.dallevio.openview.viewers.code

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

/**
 * Shared composable lambdas used by the code viewer screen.
 */
internal object ComposableSingletonsCodeViewerScreen {
    //region empty-file placeholder
    internal val emptyFileMessage: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.spaceLarge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read only the message text below.
            Icon(
                imageVector = Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(Dimens.heroIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Spacer keeps a fixed medium gap between icon and text; with Arrangement.Top the
            // group sits at the top of the available height rather than centered in it.
            Spacer(modifier = Modifier.height(Dimens.spaceMedium))
            // TextAlign.Center keeps every line centered when a long translation wraps, which
            // horizontalAlignment alone would not do for the lines inside the text.
            Text(
                text = stringResource(R.string.viewer_empty_file),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
    //endregion

    //region loading item
    internal val loadMoreFooter: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimens.spaceMedium),
            contentAlignment = Alignment.Center,
        ) {
            // No progress value is passed, so the indicator spins indefinitely; the caller decides
            // when to add this item, and the Box centers the fixed-size spinner across the full
            // row width.
            CircularProgressIndicator(
                modifier = Modifier.size(Dimens.iconSizeMedium),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
    //endregion

    //region search placeholder
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.search_placeholder),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    //endregion

    //region previous match icon
    internal val searchPreviousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = stringResource(R.string.action_search_prev),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    //endregion

    //region next match icon
    internal val searchNextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(R.string.action_search_next),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    //endregion

    //region close search icon
    internal val searchCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.action_search_close),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    //endregion

}
