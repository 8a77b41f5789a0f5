/*
 * UI tests of the running session under Robolectric. The fresh-install rule clears storage and
 * writes an acknowledged safety notice and a zero countdown before the activity rule launches
 * MainActivity, so a start goes straight to RUNNING. Tests drive the view model on the UI thread
 * and check the result through on-screen text, the window's flags and brightness, and pixels drawn
 * from the decor view.
 */
package solutions.tretter.mindmachine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.session.FlashPaletteColor
import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActiveSessionTest {
    /**
     * Order 0 makes the stored settings ready before the activity reads them; a countdown of 0
     * means a start shows the running screen at once.
     */
    @get:Rule(order = 0)
    val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION); updateCountdownSeconds(0) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved on each read, so every access gets the view model currently held by the activity's
     * store.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val state get() = vm.ui.value.runtimeState

    /**
     * Returns a Boolean instead of asserting, so it can serve inside `waitUntil` conditions.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Starts "Deep Release" (18 min) from the list, which moves the app to the active screen. */
    private fun startFromList() {
        compose.awaitText("Programs")
        compose.runOnUiThread { vm.startSessionFromProgramSelection("deep_release") }
        // Waiting for "18:00" as well as RUNNING makes sure the screen has drawn the session's
        // full time, not just that the state has changed.
        compose.waitUntil(10_000) { state == RuntimeState.RUNNING && shown("18:00") }
    }

    @Test
    fun startedSessionShowsRunningScreenWhoseTimeFalls() {
        startFromList()
        compose.onNodeWithText("Stop").assertExists()
        // The view model's ticks are delayed posts on the main looper, which only Robolectric advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Starting at 1080 s, two seconds of ticks leave 1070 to 1079; subtracting 17 minutes
        // gives the seconds shown, e.g. 1078 gives "17:58".
        val remaining = vm.ui.value.remainingSec
        assertTrue(remaining in 1070 until 1080)
        compose.onNodeWithText("17:%02d".format(remaining - 1020)).assertExists()
    }

    @Test
    fun tapRevealsPauseAndResumeRunsAgain() {
        startFromList()
        // A tap halfway across and a tenth of the way down reveals the controls that the next line
        // presses.
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.1f)) }
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("Resume").assertExists()
        assertEquals(RuntimeState.PAUSED, state)
        compose.onNodeWithText("Resume").performClick()
        // Lets the resumed state recompose so the check below sees the Resume button gone.
        compose.waitForIdle()
        assertEquals(RuntimeState.RUNNING, state)
        compose.onNodeWithText("Resume").assertDoesNotExist()
    }

    @Test
    fun stopReturnsToTheListAndRestoresTheWindow() {
        // Both lambdas read the window's attributes at each call, so the checks after Stop see the
        // current values.
        val attributes = { compose.activity.window.attributes }
        val keepOn = { attributes().flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        startFromList()
        assertTrue(keepOn())
        // A running session holds the screen on and sets the window brightness to half.
        assertEquals(0.5f, attributes().screenBrightness, 0f)
        compose.onNodeWithText("Stop").performClick()
        compose.awaitText("Programs", 5_000)
        assertEquals(RuntimeState.STOPPED, state)
        assertFalse(keepOn())
        // After Stop the window no longer overrides brightness and no longer keeps the screen on.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attributes().screenBrightness, 0f)
    }

    @Test
    fun editKeepsTheSessionRunningAndAStartFromTheListReturnsToIt() {
        startFromList()
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.1f)) }
        compose.onNodeWithText("Edit").performClick()
        compose.awaitText("Programs", 5_000)
        // Edit leaves the session RUNNING even though the list is shown.
        assertEquals(RuntimeState.RUNNING, state)
        compose.runOnUiThread { vm.updateCountdownSeconds(3) }
        // The view model learns of the new countdown only through DataStore, so the test waits for
        // it before starting another program.
        compose.waitUntilState { vm.ui.value.settings.countdownSeconds == 3 }
        compose.runOnUiThread { vm.startSessionFromProgramSelection("laser_focus") }
        // With a 3 s countdown, starting from the list shows "3" instead of the list, which proves
        // the new start took the new setting.
        compose.waitUntil(5_000) { shown("3") && !shown("Programs") }
    }

    @Test
    fun leavingTheForegroundInterruptsAndVisualOnlyResumesWithoutForcedAudio() {
        // The list shows once settings have loaded, so this write can't race their first read.
        compose.awaitText("Programs")
        compose.runOnUiThread { vm.updateForceAudioWithoutHeadphones(true) }
        // The setting must reach the view model before the session starts so the session begins
        // with forced audio on.
        compose.waitUntilState { vm.ui.value.settings.forceAudioWithoutHeadphones }
        startFromList()
        // Dropping to CREATED takes the activity out of the foreground, which the view model
        // records as INTERRUPTED.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(RuntimeState.INTERRUPTED, state)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("App left the foreground").assertExists()
        compose.onNodeWithText("Continue visual-only").performClick()
        compose.waitUntilState { state == RuntimeState.RUNNING }
        // Choosing visual-only turns forced audio off in the settings as well.
        assertFalse(vm.ui.value.settings.forceAudioWithoutHeadphones)
    }

    @Test
    fun halvesFlashTheRowColoursSwappedThenTheNextRow() {
        compose.awaitText("Programs")
        val rows = listOf(
            FlashSequenceRow(splitScreen = true, leftColor = FlashPaletteColor.BLUE, rightColor = FlashPaletteColor.YELLOW),
            FlashSequenceRow(splitScreen = false, leftColor = FlashPaletteColor.GREEN, rightColor = FlashPaletteColor.RED),
        )
        // Frames advance only by hand from here, so each drawn frame can be sampled in turn.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread {
            vm.updateTimeline(vm.ui.value.timeline.withFlashSequence(rows))
            vm.startSession()
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Keys become ARGB ints so a pixel read from the bitmap looks up its letter directly; K
        // stands for black, and any other color reads as "?".
        val names = mapOf(Color.Blue to "B", Color.Yellow to "Y", Color.Green to "G", Color.Black to "K")
            .mapKeys { it.key.toArgb() }
        val seen = mutableListOf<String>()
        // Each frame samples the left and right quarter of the width at a quarter of the height
        // and records a pair only when it differs from the last one.
        repeat(400) {
            compose.mainClock.advanceTimeByFrame()
            compose.runOnUiThread { view.draw(Canvas(bitmap)) }
            val pair = listOf(bitmap.width / 4, bitmap.width * 3 / 4)
                .joinToString("") { x -> names[bitmap.getPixel(x, bitmap.height / 4)] ?: "?" }
            if (seen.lastOrNull() != pair) seen += pair
        }
        // Expected: the split row flashes blue/yellow, then swapped, the unsplit row fills both
        // halves green twice, and the sequence wraps to the first row; black gaps lie between
        // flashes. Dropping up to the first "BY" skips frames drawn before the flashes start.
        assertEquals(listOf("BY", "KK", "YB", "KK", "GG", "KK", "GG", "KK", "BY"), seen.dropWhile { it != "BY" }.take(9))
    }
}
