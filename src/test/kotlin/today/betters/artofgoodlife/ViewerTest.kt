/*
 * Drives the viewer through MainActivity with the PdfRenderer shadows drawing the first chapter's
 * three-page deck: resuming at the saved page, moving by button, edge tap and swipe, landscape
 * full screen, copying a slide, a deck that fails to open, and saving at close. launch() waits for
 * a page or the error text, since neither shows at once.
 */
package today.betters.artofgoodlife

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.WindowInsets
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val sync = LocalSync()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(sync).around(compose)

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.waitUntilAtLeastOneExists(
            hasContentDescription("Slide page", substring = true) or hasText("Unable to render slide deck."), 10_000
        )
    }

    /**
     * ch1-slides is the first chapter's deck; saved pages count from 0, the label from 1.
     */
    private fun savedPage() = sync.app.playbackRepository.getSlidePosition("ch1-slides")

    private fun showsSlide(page: Int) {
        compose.onNodeWithText("Slide $page / 3").assertExists()
        compose.onNodeWithContentDescription("Slide page $page").assertExists()
    }

    private fun tap(page: Int, at: String) = compose.onNodeWithContentDescription("Slide page $page").performTouchInput {
        // Any value other than left or right taps the centre.
        click(if (at == "left") centerLeft else if (at == "right") centerRight else center)
    }

    /** Whether the window asks for the system bars to show. */
    private fun barsVisible(scenario: ActivityScenario<MainActivity>): Boolean {
        var visible = false
        scenario.onActivity {
            val bars = WindowInsets.Type.systemBars()
            // True only when every system-bar type is requested visible, not just some.
            visible = it.window.insetsController!!.requestedVisibleTypes and bars == bars
        }
        return visible
    }

    @Test
    fun launcherOpensTheFirstChapterDeckAndPullsProgress() {
        // Progress that the endpoint lacks is pushed back after the pull at start.
        sync.app.playbackRepository.mergeRemoteProgress(setOf(4), emptySet(), null)
        launch()
        compose.onNodeWithText("Chapter One").assertExists()
        showsSlide(1)
        // One push only: the pull's push-back of chapter 4; nothing else posts.
        compose.waitUntil(10_000) { sync.server.pushCount.get() == 1 }
    }

    @Test
    fun opensTheDeckAtTheSavedPageAndResumesThere() {
        // A saved page past the deck's end is clamped to its last page.
        sync.app.playbackRepository.saveSlidePosition("ch1-slides", 1, "Chapter One", 7, 3)
        val scenario = launch()
        showsSlide(3)
        compose.onNodeWithContentDescription("Previous Slide").performClick()
        showsSlide(2)
        scenario.close()

        // A fresh launch at page 2 shows the Previous move was saved.
        launch()
        showsSlide(2)
    }

    @Test
    fun movesWithButtonsTapsAndSwipesAndSavesEachMove() {
        launch()
        showsSlide(1)
        // On the first page Previous is disabled and a left-edge tap does nothing.
        compose.onNodeWithContentDescription("Previous Slide").assertIsNotEnabled()
        tap(1, "left")
        showsSlide(1)

        compose.onNodeWithContentDescription("Next Slide").performClick()
        showsSlide(2)
        // Slide 2 is stored as 1.
        assertEquals(1, savedPage())
        // A right-edge tap moves on like Next.
        tap(2, "right")
        showsSlide(3)
        assertEquals(2, savedPage())
        compose.onNodeWithContentDescription("Next Slide").assertIsNotEnabled()
        // At the last page neither a right tap nor a left swipe moves on.
        tap(3, "right")
        compose.onNodeWithContentDescription("Slide page 3").performTouchInput { swipeLeft() }
        showsSlide(3)

        // A right swipe and a left-edge tap each go back one.
        compose.onNodeWithContentDescription("Slide page 3").performTouchInput { swipeRight() }
        showsSlide(2)
        tap(2, "left")
        showsSlide(1)
        assertEquals(0, savedPage())
        // A left swipe goes forward.
        compose.onNodeWithContentDescription("Slide page 1").performTouchInput { swipeLeft() }
        showsSlide(2)
        assertEquals(1, savedPage())
    }

    /**
     * The land qualifier runs this test in landscape.
     */
    @Test
    @Config(qualifiers = "land")
    fun landscapeHidesTheBarsAndACentreTapTogglesTheControls() {
        val scenario = launch()
        // Landscape opens with the system bars hidden.
        assertFalse(barsVisible(scenario))

        compose.onNodeWithContentDescription("Next Slide").performClick()
        showsSlide(2)
        // A centre tap hides the controls, close button included; a second shows them again.
        tap(2, "centre")
        compose.onNodeWithContentDescription("Close slides viewer").assertDoesNotExist()
        tap(2, "centre")
        compose.onNodeWithContentDescription("Close slides viewer").assertExists()
        // The viewer leaving the screen brings the bars back.
        scenario.onActivity { it.setContentView(View(it)) }
        compose.waitForIdle()
        assertTrue(barsVisible(scenario))
    }

    @Test
    fun copiesTheSlideToTheClipboardAsAJpeg() {
        launch()
        compose.onNodeWithContentDescription("Copy slide to clipboard").performClick()

        // The copy is written as slide_ch1_1.jpg under cacheDir/slides, and must be between 1 byte
        // and 250 KB.
        val file = File(sync.app.cacheDir, "slides/slide_ch1_1.jpg")
        assertTrue(file.length() in 1..250 * 1024)
        val clipboard = sync.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        assertEquals("content", uri.scheme)
        // The clip holds a content URI from the app's FileProvider, not a file path.
        assertEquals("today.betters.mostimportantthing.fileprovider", uri.authority)
        // The toast gives the size in whole KB, rounded down by integer division.
        assertEquals("📋 Slide 1 copied to clipboard (${file.length() / 1024} KB)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeckThatCannotBeOpenedShowsAnErrorAndCopiesNothing() {
        // A folder where the deck's copy belongs makes the deck fail to open.
        File(sync.app.cacheDir, "chapter1.pdf").mkdirs()
        launch()
        compose.onNodeWithText("Unable to render slide deck.").assertExists()

        compose.onNodeWithContentDescription("Copy slide to clipboard").performClick()
        // With no page drawn, copy answers as if still loading and writes no slides folder.
        assertEquals("Slide is still loading...", ShadowToast.getTextOfLatestToast())
        assertFalse(File(sync.app.cacheDir, "slides").exists())
    }

    @Test
    fun closeEndsTheScreenAndSavesThePageAtExit() {
        val scenario = launch()
        compose.onNodeWithContentDescription("Next Slide").performClick()
        // Overwritten here, so only the save at exit can bring page 2 back.
        sync.app.playbackRepository.saveSlidePosition("ch1-slides", 1, "Chapter One", 0, 3)

        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        compose.onNodeWithContentDescription("Close slides viewer").performClick()
        // Close runs onClose, which finishes MainActivity.
        assertTrue(activity.isFinishing)
        // Robolectric leaves a finished activity to the test to destroy, as Android would.
        scenario.close()
        // Saved page 1, slide 2, can only come from the save on the way out.
        assertEquals(1, savedPage())
    }
}
