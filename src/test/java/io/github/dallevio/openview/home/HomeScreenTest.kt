/*
 * Drives MainActivity end to end under Robolectric and checks the home screen. It covers recent
 * files from the app's database, the type tabs that filter them, the scan of the public Download
 * and Documents folders, the storage-access card and the Open file picker. Each test resets
 * OpenFileSession and empties every table first, then launches the activity. It waits for text to
 * appear in the Compose semantics tree and clicks nodes by text or content description. Rows are
 * read and written through the same AppDatabase the app uses, so what a test inserts is what the
 * screen lists.
 */
package io.github.dallevio.openview.home

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.recent.AppDatabase
import io.github.dallevio.openview.data.recent.RecentFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs in a 411 by 1400 dp window, which gives the lists below room to show their rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks AppDatabase.getDatabase for the app's database instead of keeping
     * its own reference.
     */
    private val db get() = AppDatabase.getDatabase(context)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun clear() {
        // Clears the session and every table, so a file opened or saved in one test cannot show up
        // in the next.
        OpenFileSession.reset()
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After
    fun close() {
        // scenario is still null if a test failed before launching. Closing it ends the activity
        // before the session is reset.
        scenario?.close()
        OpenFileSession.reset()
    }

    private fun launch(data: Uri? = null) {
        val intent = Intent(context, MainActivity::class.java)
        // With a URI, the intent becomes a view intent, as when another app opens a file here.
        // Without one, it opens the home screen.
        if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(data)
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Polls the semantics tree for up to ten seconds until a node has exactly this text. On
     * timeout it throws, which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counts nodes with this text. 0 means the name is not on screen, which is how tests prove a
     * row was filtered out.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun tab(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.waitForIdle()
    }

    /**
     * Creates parent folders, writes the text and moves the modification time back by ageMinutes.
     * Those times set the newest-first order of the device list.
     */
    private fun write(dir: File, name: String, text: String, ageMinutes: Long = 0): File =
        File(dir, name).apply {
            parentFile!!.mkdirs()
            writeText(text)
            setLastModified(System.currentTimeMillis() - ageMinutes * 60_000)
        }

    private fun publicDir(type: String) = Environment.getExternalStoragePublicDirectory(type)

    @Test
    fun fileOpenedByViewIntentIsRecentUnderItsTabUntilRemoved() {
        // The file sits in the app cache, outside the public folders scanned in the test below, so
        // it can only appear as a recent file.
        val file = write(File(context.cacheDir, "in"), "notes.txt", "hello from notes")
        launch(Uri.fromFile(file))
        waitFor("hello from notes")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Recent files")
        tab("Code")
        waitFor("No code files")
        // waitFor only proves the Code tab's empty message is there. The count confirms the text
        // file is not also listed.
        assertEquals(0, shown("notes.txt"))
        tab("Text")
        waitFor("notes.txt")
        // The id of the row that opening by view intent created, read straight from the DAO.
        val id = runBlocking { db.recentFileDao().getByUri(Uri.fromFile(file).toString())!!.id }

        // Reopening from the list keeps one row with the same id.
        compose.onNodeWithText("notes.txt").performClick()
        waitFor("hello from notes")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Recent files")
        // One entry with the same id: reopening updated the row instead of adding a second.
        assertEquals(1, shown("notes.txt"))
        assertEquals(id, runBlocking { db.recentFileDao().getByUri(Uri.fromFile(file).toString())!!.id })

        // The row's overflow menu removes it. With the only text file gone, the Text tab shows its
        // empty message.
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Remove from recents").performClick()
        waitFor("No text files")
        assertEquals(0, shown("notes.txt"))
    }

    @Test
    fun recentFilesAreFilteredByTab() {
        // Seeds five recent files with rising lastOpenedAt before launch, so the list is already
        // filled when the screen first reads it. The extension keeps its case, as in "PDF".
        runBlocking {
            listOf("report.PDF", "letter.docx", "todo.txt", "Main.kt", "data.xyz").forEachIndexed { i, name ->
                db.recentFileDao().insert(
                    RecentFile(
                        displayName = name, uriString = "file:///x/$name",
                        extension = name.substringAfterLast('.'), size = 10, lastOpenedAt = 1000L + i,
                        lastPageOrScrollPosition = 0
                    )
                )
            }
        }
        launch()
        waitFor("report.PDF")
        val all = listOf("report.PDF", "letter.docx", "todo.txt", "Main.kt", "data.xyz")
        // The upper-case PDF is expected under PDF, and the unknown extension xyz under Text.
        val expected = mapOf(
            "All" to all,
            "PDF" to listOf("report.PDF"),
            "Word" to listOf("letter.docx"),
            "Text" to listOf("todo.txt", "data.xyz"),
            "Code" to listOf("Main.kt"),
        )
        for ((tabName, names) in expected) {
            tab(tabName)
            // Compares sorted name lists, since only membership matters, with the tab name as the
            // failure message.
            assertEquals(tabName, names.sorted(), all.filter { shown(it) > 0 }.sorted())
        }
    }

    @Test
    fun deviceDocumentsAreListedNewestFirstByTabAndOpen() {
        // Ages of 180, 120 and 60 minutes make new.pdf the newest and old.txt the oldest, across
        // both folders.
        val download = publicDir(Environment.DIRECTORY_DOWNLOADS)
        val documents = publicDir(Environment.DIRECTORY_DOCUMENTS)
        write(download, "old.txt", "old text body", ageMinutes = 180)
        write(documents, "sub/mid.kt", "fun main() {}", ageMinutes = 120)
        write(download, "new.pdf", "%PDF-1.4", ageMinutes = 60)
        // These three should be left out: a file two folders down, a dot-file, and an image that
        // is not a document type.
        write(download, "sub/deeper/too-deep.txt", "x")
        write(download, ".hidden.txt", "x")
        write(documents, "photo.png", "x")
        launch()
        waitFor("Documents on this device")
        waitFor("old.txt")
        listOf("too-deep.txt", ".hidden.txt", "photo.png").forEach { assertEquals(it, 0, shown(it)) }
        // Top edges of the three rows in root coordinates. Sorting must not change the list, so
        // new.pdf is above mid.kt, which is above old.txt.
        val tops = listOf("new.pdf", "mid.kt", "old.txt").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)

        tab("Code")
        waitFor("mid.kt")
        // Both counts must be zero, so one sum checks both.
        assertEquals(0, shown("old.txt") + shown("new.pdf"))
        tab("Text")
        waitFor("old.txt")
        assertEquals(0, shown("mid.kt") + shown("new.pdf"))
        // Clicking a scanned entry opens the file in the viewer, which then shows its body.
        compose.onNodeWithText("old.txt").performClick()
        waitFor("old text body")
    }

    @Test
    fun missingStorageAccessShowsCardThatAsksForAllFilesAccess() {
        // Through the shadow AppOpsManager, the test sets the all-files storage operation to
        // ignored for this app's uid and package.
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        // This file would be listed if the scan ran. Its absence shows the card is shown instead
        // of the scan.
        write(publicDir(Environment.DIRECTORY_DOWNLOADS), "later.txt", "x")
        launch()
        waitFor("Storage access needed")
        assertEquals(0, shown("later.txt"))
        compose.onNodeWithText("Allow access").performClick()
        // The click must have started the system page for this package's all-files access, with
        // the package URI as data.
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
            assertEquals("package:${context.packageName}", started.dataString)
        }

        // Access granted in settings: back on the screen, the card goes and the scan runs.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // Going to STARTED and back to RESUMED replays a return from settings. The now-allowed
        // mode must hide the card and run the scan.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor("later.txt")
        assertEquals(0, shown("Storage access needed"))
    }

    @Test
    fun documentPickedWithOpenFileButtonOpensItsViewer() {
        val picked = write(File(context.cacheDir, "picked"), "picked.txt", "picked body")
        launch()
        waitFor("Open file")
        compose.onNodeWithText("Open file").performClick()
        // Robolectric records the ACTION_OPEN_DOCUMENT request. The test answers it with RESULT_OK
        // and the file's URI, as a user's choice would.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitFor("picked body")
    }
}
