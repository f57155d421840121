/*
 * Renders a full-screen card telling the user a file cannot be displayed, with a title and
 * description that switch between a legacy-document message and a generic unsupported-format
 * message. The name and type come from the shared OpenFileSession state flow when that session is
 * Ready. Otherwise the caller's fileName and isLegacyDoc parameters are used, and an empty name is
 * replaced by a localized default. The top bar and the card's button are both handed onNavigateUp,
 * so the caller decides where leaving this screen goes. Test tags on the card and button let UI
 * tests locate them.
 */
package io.github.dallevio.openview.viewers.unsupported

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.FileType
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.theme.Dimens

/**
 * Full-screen placeholder shown for a file that cannot be rendered.
 *
 * Shows the file name and a dedicated message when the file is a
 * [FileType.LEGACY_DOC].
 */
@Composable
fun UnsupportedFileScreen(
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    // Used only while the OpenFileSession state is not ready; otherwise the
    // session's file info takes precedence.
    fileName: String = "",
    isLegacyDoc: Boolean = false,
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new session state
    // triggers a recomposition that re-resolves the name and type below.
    val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()
    // Looked up on every composition, even when the session is Ready, so the fallback branch has
    // it available.
    val defaultFileName = stringResource(R.string.unsupported_default_filename)

    // Declared without initializers; each branch of the when below must assign both exactly once,
    // which the compiler checks.
    val resolvedFileName: String
    val resolvedIsLegacyDoc: Boolean
    // Binding to a local is what allows the smart cast to Ready, since a delegated property like
    // sessionState cannot be smart cast.
    when (val state = sessionState) {
        is OpenFileSessionState.Ready -> {
            // In this branch the session's file info overrides the fileName and isLegacyDoc
            // parameters.
            resolvedFileName = state.fileInfo.displayName
            resolvedIsLegacyDoc = state.fileInfo.fileType == FileType.LEGACY_DOC
        }
        else -> {
            // For example, an empty fileName shows the default name resource, while "report.xyz"
            // is shown unchanged; isLegacyDoc is taken as given.
            resolvedFileName = fileName.ifEmpty { defaultFileName }
            resolvedIsLegacyDoc = isLegacyDoc
        }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            OpenViewTopAppBar(
                title = stringResource(R.string.status_unsupported),
                showBackButton = true,
                onNavigateUp = onNavigateUp,
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            // fillMaxWidth followed by widthIn caps the card at maxContentWidth on wide screens,
            // and the padding after them keeps a margin around the visible card.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = Dimens.maxContentWidth)
                    .padding(Dimens.spaceLarge)
                    .testTag("unsupported_file_card"),
                shape = RoundedCornerShape(Dimens.cornerLarge),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationNone),
                border = BorderStroke(
                    Dimens.borderThin,
                    MaterialTheme.colorScheme.outline,
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Dimens.spaceLarge),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // An empty circle with an outline; it has no content, so only the bordered
                    // shape of heroIconSize is drawn.
                    Surface(
                        modifier = Modifier.size(Dimens.heroIconSize),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            Dimens.borderThin,
                            MaterialTheme.colorScheme.outline,
                        ),
                    ) {
                    }
                    Spacer(modifier = Modifier.height(Dimens.spaceMedium))
                    // The title is the legacy-document title when resolvedIsLegacyDoc is true, and
                    // the generic unsupported-format title otherwise.
                    Text(
                        text = if (resolvedIsLegacyDoc) {
                            stringResource(R.string.unsupported_legacy_doc_title)
                        } else {
                            stringResource(R.string.unsupported_format_title)
                        },
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(Dimens.spaceSmall))
                    Text(
                        text = if (resolvedIsLegacyDoc) {
                            // The resolved file name fills the format argument of whichever
                            // description string is chosen, so the string resources must take one
                            // argument.
                            stringResource(R.string.unsupported_legacy_doc_desc, resolvedFileName)
                        } else {
                            stringResource(R.string.unsupported_format_desc, resolvedFileName)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(Dimens.spaceLarge))
                    // Runs the same onNavigateUp callback that the top bar receives, so both exits
                    // lead to the same place.
                    Button(
                        onClick = onNavigateUp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(Dimens.minTouchTarget)
                            .testTag("unsupported_back_button"),
                        shape = RoundedCornerShape(Dimens.cornerMedium),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This leading spacer has no matching trailing one, so the centered
                            // label sits slightly right of the button's middle.
                            Spacer(modifier = Modifier.width(Dimens.spaceSmall))
                            // The label is the platform's own cancel string, not an app resource,
                            // so it follows the system's translations.
                            Text(text = stringResource(android.R.string.cancel))
                        }
                    }
                }
            }
        }
    }
}
