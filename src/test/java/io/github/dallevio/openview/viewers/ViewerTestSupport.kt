package io.github.dallevio.openview.viewers

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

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
