/*
 * Exercises the in-app update flow against a local ReleaseServer that serves a release version and
 * an APK from a temp folder. serve puts the server's base URL in the system property named by
 * HOST, so update checks during the test reach it; tearDown puts the old value back. Most tests go
 * through MainActivity and read dialogs by text. versionsCompareAsNumbersPartByPart calls
 * UpdateManager.checkForUpdates directly. The stored last-check time decides whether a launch
 * checks at all, so tests set it before launching. A downloadGate latch on the server holds a
 * download open so it can be cancelled partway.
 */
package io.github.dallevio.openview.update

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import io.github.dallevio.openview.R
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.settings.SettingsManager
import io.github.dallevio.openview.data.update.UpdateCheckResult
import io.github.dallevio.openview.data.update.UpdateManager
import io.github.dallevio.openview.stubs.ReleaseServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read when the test instance is built, before serve overwrites the property, so tearDown can
     * restore or clear it.
     */
    private val savedHost: String? = System.getProperty(HOST)
    private val folder: File = Files.createTempDirectory("release").toFile()
    /**
     * A 200,000-byte payload served as the APK. The installer test reads back exactly these bytes.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }
    private var server: ReleaseServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        OpenFileSession.reset()
        // Removes earlier update downloads, so updateFiles sees only what this test leaves behind.
        UpdateManager.cleanOldUpdates(context)
    }

    @After fun tearDown() {
        scenario?.close()
        // Releasing the latch frees any download still held, so the server can stop.
        server?.downloadGate?.countDown()
        server?.stop()
        if (savedHost == null) System.clearProperty(HOST) else System.setProperty(HOST, savedHost)
        folder.deleteRecursively()
        OpenFileSession.reset()
    }

    /**
     * Stops any earlier server, rewrites the APK and starts a new server announcing this version.
     */
    private fun serve(version: String) {
        server?.stop()
        File(folder, "openview.apk").writeBytes(apk)
        server = ReleaseServer(folder, version).start()
        System.setProperty(HOST, server!!.baseUrl)
    }

    private fun setLastCheck(millis: Long) = runBlocking { SettingsManager(context).saveLastUpdateCheckMillis(millis) }

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun present(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches text as a substring. Returns false instead of throwing on timeout, so assertFalse
     * can check that something stays absent.
     */
    private fun shows(text: String, millis: Long = 10_000): Boolean = try {
        compose.waitUntil(millis) { present(text) }
        true
    } catch (e: ComposeTimeoutException) {
        false
    }

    private fun startedActivity(millis: Long = 10_000): Intent? {
        var started: Intent? = null
        try {
            // Each poll idles Compose first, then takes the next activity started from the
            // application context. null after the wait means nothing was started.
            compose.waitUntil(millis) { compose.waitForIdle(); started = shadowOf(context).nextStartedActivity; started != null }
        } catch (e: ComposeTimeoutException) {
        }
        return started
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * orEmpty turns a missing updates folder into an empty list.
     */
    private fun updateFiles() = File(context.cacheDir, "updates").listFiles().orEmpty().toList()

    /** Launch with a newer release served: the offer shows, an update to install from the launcher. */
    private fun launchWithOffer(canInstall: Boolean = true) {
        serve("1.0.4")
        // A last check at time 0 is long past, so the launch checks.
        setLastCheck(0)
        // The shadow package manager decides whether the app may request package installs.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(canInstall)
        launch()
        assertTrue(shows("Update Available"))
    }

    @Test
    fun launchOffersUpdateAndWaitsTenDaysAfterDismissal() {
        launchWithOffer()
        click("Later")
        compose.waitUntil(10_000) { !present("Update Available") }

        // Right after Later, the next launch must not offer the update again. Two seconds is the
        // time allowed for it to stay away.
        launch()
        assertFalse(shows("Update Available", 2_000))

        // A last check exactly ten days back lets the next launch offer again.
        setLastCheck(System.currentTimeMillis() - TEN_DAYS)
        launch()
        assertTrue(shows("Update Available"))
    }

    @Test
    fun settingsCheckReportsUpToDateServerDownAndNewerVersion() {
        // The served 1.0.3 is reported up to date, while 1.0.4 further down is offered.
        serve("1.0.3")
        // A check timed just now keeps the launch from checking on its own, so the only checks are
        // the button clicks.
        setLastCheck(System.currentTimeMillis())
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Check for updates"))

        click("Check for updates")
        assertTrue(shows("You're up to date"))

        // With the server stopped, the next check cannot connect.
        server!!.stop()
        click("Check for updates")
        assertTrue(shows("Could not reach the update server"))

        serve("1.0.4")
        click("Check for updates")
        assertTrue(shows("Update Available"))
    }

    @Test
    fun updateNowAsksForInstallPermissionThenDownloadsVerifiesAndStartsInstaller() {
        // Install permission withheld: Update Now must ask for it first. Cancel closes that
        // dialog, and the test then grants the permission.
        launchWithOffer(canInstall = false)
        click("Update Now")
        assertTrue(shows("Allow Installation"))
        click("Cancel")
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)

        click("Update Now")
        // The download must end by starting a view intent for an APK content URI under the app's
        // file provider with read access granted. Its bytes must match the served APK.
        val intent = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("io.github.dallevio.openview.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun fileNotMatchingAnnouncedDigestEndsInMismatchError() {
        launchWithOffer()
        // Same size, other bytes: the release document was read before the file changed.
        File(folder, "openview.apk").writeBytes(apk.reversedArray())
        click("Update Now")
        // The failed digest check must leave no downloaded file and start no installer.
        assertTrue(shows(context.getString(R.string.update_error_digest_mismatch)))
        assertTrue(updateFiles().isEmpty())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun cancelDuringDownloadStopsIt() {
        launchWithOffer()
        // The server holds the download open until the latch is released, so Cancel lands while it
        // is running.
        val gate = CountDownLatch(1)
        server!!.downloadGate = gate
        click("Update Now")
        assertTrue(shows("Downloading"))
        click("Cancel")
        // Released only after Cancel. The rest of the download must not lead to an install.
        gate.countDown()
        assertNull(startedActivity(2_000))
        assertTrue(updateFiles().isEmpty())
        // Neither the progress dialog nor the offer may remain.
        assertFalse(present("Updating OpenView") || present("Update Available"))
    }

    @Test
    fun versionsCompareAsNumbersPartByPart() {
        serve("1.0.10")
        // Checks the given current version against the 1.0.10 server.
        fun check(current: String) = runBlocking { UpdateManager.checkForUpdates(current) }
        // As numbers 10 > 9, so 1.0.9 is older. Compared as text, "1.0.10" would sort before
        // "1.0.9".
        val newer = check("1.0.9")
        assertTrue(newer is UpdateCheckResult.UpdateAvailable)
        assertEquals("1.0.10", (newer as UpdateCheckResult.UpdateAvailable).info.versionName)
        // A leading v is ignored, so v1.0.2 is older.
        assertTrue(check("v1.0.2") is UpdateCheckResult.UpdateAvailable)
        // Up to date covers equal versions with or without a v, a trailing .0, a hyphen suffix,
        // and versions above the release such as 1.1 and 2.
        for (same in listOf("1.0.10", "v1.0.10", "1.0.10.0", "1.0.10-beta", "1.1", "2")) {
            assertEquals(same, UpdateCheckResult.UpToDate, check(same))
        }
    }

    private companion object {
        const val HOST = "openview.releaseHost"
        /**
         * Ten days in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000.
         */
        const val TEN_DAYS = 10L * 24 * 60 * 60 * 1000
    }
}
