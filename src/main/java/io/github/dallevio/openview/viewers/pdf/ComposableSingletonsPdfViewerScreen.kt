/*
 * Holds three composable lambdas that the PDF viewer screen reuses: an icon for jumping to a page,
 * and text labels for its close and open buttons. Each is built once with its own fixed integer
 * key and the tracked flag set to false. The two labels take a RowScope argument that they ignore,
 * so they fit row-scoped button content slots; the icon takes no argument.
 */
package io.github.dallevio.openview.viewers.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.dallevio.openview.R
import io.github.dallevio.openview.ui.theme.Dimens

/** Singletons for [PdfViewerScreen]. */
object ComposableSingletonsPdfViewerScreen {
    /** Jump-to-page icon. */
    @JvmField
    val jumpToPageIcon = composableLambdaInstance(
        -2105221391,
        false,
        @Composable {
            // The icon gets its content description from the jump-to-page string resource, so
            // screen readers announce it, and its tint comes from the theme's onBackground color,
            // so it follows light and dark schemes.
            Icon(
                imageVector = Icons.Default.FormatListNumbered,
                contentDescription = stringResource(R.string.action_jump_to_page),
                modifier = Modifier.size(Dimens.iconSizeMedium),
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    )

    /** Label of the close button. */
    @JvmField
    val closeButtonLabel = composableLambdaInstance(
        -749802446,
        false,
        @Composable { _: RowScope ->
            Text(text = stringResource(R.string.action_close))
        }
    )

    /** Label of the open button. */
    @JvmField
    val openButtonLabel = composableLambdaInstance(
        2064476959,
        false,
        @Composable { _: RowScope ->
            Text(text = stringResource(R.string.action_open))
        }
    )
}
