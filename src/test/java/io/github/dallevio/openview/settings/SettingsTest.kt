/*
 * Checks the settings screen through MainActivity: theme cards recolour the window, the font size
 * buttons and slider, the About page and its links, and fallbacks for stored values the app does
 * not accept. setUp clears OpenFileSession and the settings DataStore, so each test starts from
 * the defaults. Tests read the screen by sampling one background pixel from a drawing of the decor
 * view, and by waiting for texts in the semantics tree. A SettingsManager on the same application
 * context reads and writes the stored values directly, so a test can seed values or confirm what a
 * click saved without going through the UI.
 */
package io.github.dallevio.openview.settings

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.MainActivity
import io.github.dallevio.openview.core.OpenFileSession
import io.github.dallevio.openview.data.settings.SettingsManager
import io.github.dallevio.openview.data.settings.dataStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the decor view draw real pixels, which backgroundPixel samples.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsManager(app)
    /**
     * Set by launch. tearDown closes it, so every test must launch at least once.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Screen background of each theme (colorScheme.background).
    private val light = 0xFFF8F9FA.toInt()
    private val dark = 0xFF121418.toInt()
    private val red = 0xFFFFFFFF.toInt()
    private val forest = 0xFF0D1914.toInt()

    @Before fun setUp() {
        OpenFileSession.reset()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After fun tearDown() {
        scenario.close()
        OpenFileSession.reset()
    }

    /**
     * Each call replaces scenario, so a test that relaunches closes the previous one first.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /** A pixel at the left edge, halfway down: the screen's background, outside every card. */
    private fun backgroundPixel(): Int {
        var pixel = 0
        // onActivity runs the block on the main thread before returning, so pixel is set when it
        // is returned.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            pixel = bmp.getPixel(2, view.height / 2)
        }
        return pixel
    }

    /**
     * Polls up to ten seconds, drawing a fresh capture each time, because a new theme reaches the
     * screen only after recomposition.
     */
    private fun waitForBackground(color: Int) = compose.waitUntil(10_000) { backgroundPixel() == color }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Theme")
    }

    /**
     * The settings list is lazy, so lower items must be scrolled into composition before they can
     * be found or clicked.
     */
    private fun scrollSettingsTo(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    /**
     * A card counts as selected when a descendant is described "Selected". Callers search the
     * unmerged tree, where that descendant stays its own node.
     */
    private fun selected(tag: String) = hasTestTag(tag) and hasAnyDescendant(hasContentDescription("Selected"))

    @Test fun redAndForestRecolourTheAppAndSurviveARestart() {
        launch()
        openSettings()
        compose.onNodeWithTag("theme_card_red").performClick()
        waitForBackground(red)
        compose.onNodeWithTag("theme_card_forest").performClick()
        waitForBackground(forest)

        // Relaunching rebuilds the activity, so forest can only come back from the stored setting.
        scenario.close()
        launch()
        openSettings()
        compose.waitUntil(10_000) { compose.onAllNodes(selected("theme_card_forest"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        waitForBackground(forest)
    }

    @Test fun theFontSizeChosenInSettingsIsTheOneATextFileOpensWith() {
        launch()
        openSettings()
        // The node with a SetProgress action is taken as the font size slider.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        scrollSettingsTo(slider)
        // The steps seen in these tests are 12, 14 and 18 sp. Setting progress to 2 must make the
        // label read 18 sp.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        waitForText("18 sp")
        // Closed here so the text file opens in a new activity that reads the saved size.
        scenario.close()

        val file = File(tmp.root, "notes.txt").apply { writeText("hello reader") }
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file)))
        waitForText("hello reader")
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout. Its input style carries the
        // font size the text was drawn with.
        compose.onNodeWithText("hello reader").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(18.sp, layouts.single().layoutInput.style.fontSize)
    }

    @Test fun minusAtTwelveAndPlusAtEighteenDoNothing() {
        launch()
        openSettings()
        scrollSettingsTo(hasTestTag("font_size_increase"))
        val minus = compose.onNodeWithTag("font_size_decrease")
        val plus = compose.onNodeWithTag("font_size_increase")

        // One step down from the default of 14 reaches 12, the lowest size. The disabled minus
        // must then change neither the label nor the stored value.
        minus.performClick()
        waitForText("12 sp")
        minus.assertIsNotEnabled().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("12 sp").assertExists()
        assertEquals(12, runBlocking { settings.fontSizeFlow.first() })

        // Up from 12 the steps are 14 and then 18, with no 16 between them. 18 is the top, so plus
        // is then disabled.
        plus.performClick()
        waitForText("14 sp")
        plus.performClick()
        waitForText("18 sp")
        plus.assertIsNotEnabled().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("18 sp").assertExists()
        assertEquals(18, runBlocking { settings.fontSizeFlow.first() })
    }

    @Test fun aboutOpensFromHomeAndSettingsAndItsLinksStartAViewIntent() {
        launch()
        compose.onNodeWithContentDescription("Info").performClick()
        // The credit line is scrolled into view before it is asserted as displayed.
        compose.onNodeWithText("Created by dallevio").performScrollTo().assertIsDisplayed()
        val links = mapOf(
            "Source code on GitHub" to "https://github.com/dallevio/openview",
            "Follow on GitHub" to "https://github.com/dallevio",
            "Follow on Instagram" to "https://www.instagram.com/",
        )
        for ((label, url) in links) {
            compose.onNodeWithText(label).performScrollTo().performClick()
            // Each link click must start a view intent for its URL. The shadow application records
            // it as the next started activity.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        // About opens from home through Info, and again from the bottom of the settings list.
        compose.onNodeWithContentDescription("Back").performClick()
        openSettings()
        scrollSettingsTo(hasText("About OpenView"))
        compose.onNodeWithText("About OpenView").performClick()
        waitForText("Source code on GitHub")
    }

    /**
     * Unknown stored values: settings shows Dark and 14 sp, while MainActivity follows the
     * system's dark-mode setting.
     */
    @Config(qualifiers = "night")
    @Test fun unknownStoredValuesFallBack() {
        // Written straight to storage before launch. RED and 18 are values the screen accepts, so
        // the red card shows as selected.
        runBlocking { settings.saveThemeMode("RED"); settings.saveFontSize(18) }
        launch()
        openSettings()
        compose.waitUntil(10_000) { compose.onAllNodes(selected("theme_card_red"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        waitForBackground(red)

        // Changing the stored values while the activity runs must update the open screen without a
        // relaunch.
        runBlocking { settings.saveThemeMode("PURPLE"); settings.saveFontSize(16) }
        compose.waitUntil(10_000) { compose.onAllNodes(selected("theme_card_dark"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        waitForText("14 sp")
        // With the theme value unknown, the night qualifier gives the dark background.
        waitForBackground(dark)

        // Switching the qualifiers to notnight and recreating the activity must bring the light
        // background.
        RuntimeEnvironment.setQualifiers("+notnight")
        scenario.recreate()
        waitForBackground(light)
    }
}
