/*
 * Stand-in for the device: it does the host's part of starting the app. Robolectric boots the
 * project's manifest and resources, MainActivity is launched (with an ACTION_VIEW intent for a
 * file when a path is given, as another app hands one in), the UI settles, the texts shown on
 * screen are printed and a screenshot PNG is written.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=io.github.dallevio.openview.stubs.HostLauncher [-Dexec.args="FILE [OUT.png]"]
 */
package io.github.dallevio.openview.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess

object HostLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // The automatic update check asks this machine, never the real release host: point it at
        // the stub release server with -Dopenview.releaseHost=http://127.0.0.1:PORT.
        System.setProperty("openview.releaseHost", System.getProperty("openview.releaseHost") ?: "http://127.0.0.1:1")
        val file = args.firstOrNull()?.let { File(it).absoluteFile }
        if (file != null) System.setProperty("openview.host.file", file.path)
        System.setProperty("openview.host.screenshot", args.getOrNull(1) ?: "target/screenshots/host.png")
        val result = JUnitCore().run(HostRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println("host run: ${if (result.wasSuccessful()) "OK" else "FAILED"}")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not matched by surefire's default includes, so `mvn test` skips it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class HostRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val path = System.getProperty("openview.host.file")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (path != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(path))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Files load on background threads: let the main looper and Compose settle a while.
            repeat(20) {
                compose.waitForIdle()
                Thread.sleep(150)
            }
            println("=== visible texts ===")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { dump(it, "") }
            val out = File(System.getProperty("openview.host.screenshot")!!)
            scenario.onActivity { save(it.window.decorView.let { view ->
                Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { bmp -> view.draw(Canvas(bmp)) }
            }, out) }
            println("=== screenshot: ${out.absolutePath} ===")
        }
    }

    private fun dump(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        node.children.forEach { dump(it, "$indent  ") }
    }

    /** Writes the bitmap as PNG through java.awt. */
    private fun save(bmp: Bitmap, file: File) {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val out = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
        out.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
        file.absoluteFile.parentFile.mkdirs()
        ImageIO.write(out, "png", file)
    }
}
