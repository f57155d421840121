package io.github.dallevio.openview.viewers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.Shadows.shadowOf

internal val ctx: Context get() = ApplicationProvider.getApplicationContext()

internal fun str(id: Int, vararg args: Any): String = ctx.getString(id, *args)

/** A file named [name] in a fresh temp folder. */
internal fun fileOf(name: String, bytes: ByteArray): File =
    File(Files.createTempDirectory("ov").toFile(), name).apply { writeBytes(bytes) }

/** Hands [uri] to the app the way another app does: ACTION_VIEW on MainActivity. */
internal fun openInApp(uri: Uri): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri)
)

internal fun openInApp(file: File) = openInApp(Uri.fromFile(file))

internal fun ComposeTestRule.hasText(text: String) =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) { hasText(text) }

internal fun ComposeTestRule.awaitTag(tag: String) =
    waitUntil(10_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/** Whether the node's text is drawn bold from [start] until [end] (keywords, the current match). */
internal fun SemanticsNodeInteraction.boldAt(start: Int, end: Int) = fetchSemanticsNode()
    .config[SemanticsProperties.Text].first().spanStyles
    .any { it.start == start && it.end == end && it.item.fontWeight == FontWeight.Bold }

/** A zip of the given entries (name to text), e.g. a .docx. */
internal fun zipOf(vararg entries: Pair<String, String>): ByteArray =
    ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
        }
    }.toByteArray()

/** Runs the main looper until [state] holds a value that [done] accepts. */
internal fun <T> awaitState(state: StateFlow<T>, done: (T) -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done(state.value)) {
        check(System.currentTimeMillis() < end) { "state stayed ${state.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Hands a viewer's [load] a large file, 7,000 lines through a named pipe, and while it is still
 * streaming hands it a small file holding "only line". Once the first file has been written to its
 * end, returns the lines that [lines] reads from the viewer's [state].
 */
internal fun <T> linesAfterSwitchingFiles(
    state: StateFlow<T>, load: (Uri, String, Long) -> Unit, lines: (T) -> List<String>?,
): List<String>? {
    val pipe = File(Files.createTempDirectory("ov").toFile(), "big.txt")
    check(ProcessBuilder("mkfifo", pipe.path).start().waitFor() == 0)
    val rest = CountDownLatch(1)
    val writer = thread {
        runCatching {
            pipe.bufferedWriter().use { w ->
                repeat(7_000) { i -> if (i == 3_000) { w.flush(); rest.await() }; w.write("old $i\n") }
            }
        }
    }
    load(Uri.fromFile(pipe), "big.txt", 3L * 1024 * 1024)
    awaitState(state) { lines(it)?.size == 3_000 }
    val small = fileOf("small.txt", "only line\n".toByteArray())
    load(Uri.fromFile(small), "small.txt", small.length())
    awaitState(state) { lines(it) == listOf("only line") }
    rest.countDown()
    writer.join(10_000)
    repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    return lines(state.value)
}
