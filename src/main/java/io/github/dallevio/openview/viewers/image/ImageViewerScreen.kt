/*
 * Shows the image of the file held by the open-file session, with loading and error states and
 * pinch, pan and double-tap zoom. When the session is Ready, its URI is passed once to the view
 * model's loadImage. The view model's uiState then picks which of three branches to draw. The
 * scale and offset state is shared by the back handler, both gesture detectors and the image's
 * graphicsLayer, so a change from any of them moves the image at once.
 */
package io.github.dallevio.openview.viewers.image

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.FileUtils
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.core.OpenFileSessionState
import io.github.dallevio.openview.ui.components.OpenViewTopAppBar
import io.github.dallevio.openview.ui.theme.Dimens

@Composable
fun ImageViewerScreen(
  onNavigateUp: () -> Unit,
  modifier: Modifier = Modifier,
  viewModel: ImageViewerViewModel = viewModel()
) {
  val context = LocalContext.current
  val sessionState by OpenFileSession.sessionState.collectAsStateWithLifecycle()
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()
  // When the session is not Ready, fileInfo is null. The URI is then null, the title falls back to
  // the default filename string, and no load starts.
  val fileInfo = (sessionState as? OpenFileSessionState.Ready)?.fileInfo
  val uri = fileInfo?.uri
  val displayName = fileInfo?.displayName ?: stringResource(R.string.unsupported_default_filename)
  
  // Keyed on the URI, so the load runs once per distinct URI. It runs again only if the session
  // switches to another file, not on every recomposition.
  LaunchedEffect(uri) {
    if (uri != null) {
      viewModel.loadImage(context, uri, displayName)
    }
  }

  // These are held with remember rather than rememberSaveable. They survive recomposition but not
  // recreation of the composition.
  var scale by remember { mutableFloatStateOf(1f) }
  var offset by remember { mutableStateOf(Offset.Zero) }

  // Back first resets the zoom; only navigates up when not zoomed in
  BackHandler {
    // The 1.1 threshold treats slight zoom as unzoomed. At scale 1.05 back navigates up, while at
    // 2.5 it only resets the zoom and pan.
    if (scale > 1.1f) {
      scale = 1f
      offset = Offset.Zero
    } else {
      onNavigateUp()
    }
  }

  Scaffold(
    modifier = modifier.fillMaxSize(),
    containerColor = MaterialTheme.colorScheme.background,
    topBar = {
      OpenViewTopAppBar(
        title = displayName,
        showBackButton = true,
        onNavigateUp = onNavigateUp
      )
    }
  ) { innerPadding ->
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding),
      contentAlignment = Alignment.Center
    ) {
      when (val state = uiState) {
        is ImageUiState.Loading -> {
          Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            CircularProgressIndicator(
              modifier = Modifier.testTag("image_loading_indicator")
            )
          }
        }
        is ImageUiState.Error -> {
          Column(
            modifier = Modifier.padding(Dimens.spaceMedium),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            Text(
              text = stringResource(R.string.viewer_error_image_invalid),
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(Dimens.spaceSmall))
            Text(
              text = state.message,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium
            )
          }
        }
        is ImageUiState.Content -> {
          Box(
            modifier = Modifier
              .fillMaxSize()
              .testTag("image_viewer_content")
              .pointerInput(Unit) {
                detectTapGestures(
                  onDoubleTap = {
                    if (scale > 1.1f) {
                      scale = 1f
                      offset = Offset.Zero
                    } else {
                      scale = 2.5f
                      offset = Offset.Zero
                    }
                  }
                )
              }
              .pointerInput(Unit) {
                // Centroid and rotation are ignored. Zoom is a factor relative to the previous
                // event, and pan is a pixel delta.
                detectTransformGestures { _, pan, zoom, _ ->
                  val newScale = (scale * zoom).coerceIn(1f, 6f)
                  // Reaching scale 1 also clears the offset, so the image recentres. Otherwise the
                  // pan deltas add up in pixels.
                  if (newScale <= 1f) {
                    scale = 1f
                    offset = Offset.Zero
                  } else {
                    scale = newScale
                    offset += pan
                  }
                }
              },
            contentAlignment = Alignment.Center
          ) {
            // graphicsLayer scales about the layer's centre by default, then applies the
            // translation in pixels. As a result, a pan moves the image by the finger's distance
            // at any zoom.
            Image(
              bitmap = state.bitmap.asImageBitmap(),
              contentDescription = displayName,
              modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                  scaleX = scale,
                  scaleY = scale,
                  translationX = offset.x,
                  translationY = offset.y
                )
            )
            // This is drawn after the image in the same Box, so it sits on top of it. Being
            // outside the graphicsLayer, it does not zoom or pan.
            Text(
              text = stringResource(R.string.file_meta_info, "${state.width} × ${state.height}", FileUtils.formatFileSize(state.fileSize)),
              modifier = Modifier.align(Alignment.BottomCenter).padding(Dimens.spaceMedium),
              style = MaterialTheme.typography.labelMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant
            )
          }
        }
      }
    }
  }
}
