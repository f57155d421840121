/*
 * Checks that the image viewer shows decodable PNG and JPEG files with their pixel size and file
 * size, and shows error texts for a file it cannot decode. Images are produced on the JVM with
 * ImageIO, and the Robolectric bitmap decoder is set to refuse invalid data, so decoding fails the
 * way it would on a device.
 */
package io.github.dallevio.openview.viewers.image

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.FileUtils
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.viewers.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        OpenFileSession.reset()
        // Like a device, the decoder rejects bytes that are no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
    }

    @After fun tearDown() = OpenFileSession.reset()

    /**
     * Encodes a black RGB image of w by h pixels in the given ImageIO format.
     */
    private fun image(format: String, w: Int, h: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, it)
    }.toByteArray()

    @Test
    fun pngAndJpegAreShownWithTheirSizeAndCorruptPngShowsError() {
        for ((name, bytes, size) in listOf(
            Triple("pic.png", image("png", 30, 20), 30 to 20),
            Triple("photo.jpg", image("jpg", 50, 40), 50 to 40),
        )) {
            val file = fileOf(name, bytes)
            openInApp(file).use {
                compose.awaitTag("image_viewer_content")
                // The image node carries the file name as its content description.
                assertTrue(compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty())
                // For the PNG this yields "30 × 20", which goes into file_meta_info together with
                // the formatted file size.
                val dimensions = "${size.first} × ${size.second}"
                assertTrue(compose.hasText(str(R.string.file_meta_info, dimensions, FileUtils.formatFileSize(file.length()))))
            }
            OpenFileSession.reset()
        }

        // Nine bytes that form no complete image, so the refusing decoder fails on them.
        val corrupt = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3, 4, 5)
        openInApp(fileOf("broken.png", corrupt)).use {
            compose.awaitText(str(R.string.viewer_error_image_invalid))
            // Both the title and the detail text must appear for the corrupt file.
            compose.awaitText(str(R.string.viewer_error_image_corrupt))
        }
    }
}
