package io.github.dallevio.openview.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/**
 * Full-size error state of a viewer: an error icon, the message and a button that leaves the
 * screen through [onNavigateUp], the same callback as the top bar's back arrow.
 *
 * @param message Text shown under the icon, as the view model reported it.
 * @param onNavigateUp Called when the back button is tapped.
 */
@Composable
fun ViewerErrorView(
    message: String,
    onNavigateUp: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = Dimens.maxContentWidth)
                .padding(Dimens.spaceLarge),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(Dimens.heroIconSize),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(modifier = Modifier.height(Dimens.spaceMedium))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(Dimens.spaceLarge))
            Button(
                onClick = onNavigateUp,
                modifier = Modifier.height(Dimens.minTouchTarget),
                shape = RoundedCornerShape(Dimens.cornerMedium),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text(text = stringResource(R.string.nav_back))
            }
        }
    }
}
