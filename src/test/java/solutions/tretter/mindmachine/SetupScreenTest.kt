/*
 * UI tests of the setup screen: editing a program's settings, saving and deleting user programs,
 * draft naming, flash rows, dragging on the timeline graph and starting a session. Helpers
 * navigate to a program or a new draft and wait for "Start session", find sliders by their exact
 * range, and wait for the save message in `lastError`. `restart` clears the view model store
 * before recreating, so the new view model must read everything back from storage.
 */
package solutions.tretter.mindmachine

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.session.FlashPaletteColor
import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION
import solutions.tretter.mindmachine.session.SessionValidator

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION); updateCountdownSeconds(0) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved on each read, so after `restart` it returns the new view model's state.
     */
    private val ui get() = ViewModelProvider(compose.activity)[MainViewModel::class.java].ui.value

    /**
     * The wait runs the main looper before each check, so DataStore results reach the view model
     * within the 10 s limit.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntilState(10_000, condition)

    private fun openProgram(name: String) {
        compose.awaitText(name)
        compose.onNodeWithText(name).performClick()
        compose.awaitText("Start session")
    }

    private fun newDraft() {
        compose.awaitText("Programs")
        compose.onNodeWithContentDescription("New program").performClick()
        compose.awaitText("Start session")
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** A new view model then has to read everything back from storage, as after a process restart. */
    private fun restart() {
        // Without clearing the store first, recreate would keep the old view model and its
        // in-memory state.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        waitFor { ui.settingsLoaded }
    }

    private fun nameField() = compose.onNode(hasSetTextAction())

    /**
     * Matches a slider by the exact start and end of its range, so each range used here must
     * belong to one slider only.
     */
    private fun slider(min: Float, max: Float) = compose.onNode(SemanticsMatcher("slider over $min..$max") {
        val range = it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range
        range?.start == min && range.endInclusive == max
    })

    private fun save(expected: String) {
        compose.onNodeWithText("Save").performClick()
        // A successful save reports "Saved" with the quoted name in `lastError`.
        waitFor { ui.lastError == "Saved \"$expected\"" }
    }

    @Test
    fun editsInSetupReachTheSessionConfig() {
        openProgram("Laser Focus")
        assertEquals("laser_focus", ui.selectedPreset.id)
        // The 60 to 3600 s slider sets the duration and the 80 to 400 slider the carrier
        // frequency; the first toggleable is the monochrome switch.
        slider(60f, 3600f).performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        compose.onNodeWithText("Visual only").performScrollTo().performClick()
        slider(80f, 400f).performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        // Ten minutes allow 30, 60, 120, 150, 300 and 600 s; the slider's nearest stop gives 150.
        slider(30f, 600f).performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }

        // The edits reach both the session config and the timeline.
        with(ui.config) {
            assertEquals(600, durationSec)
            assertEquals(SessionMode.VISUAL_ONLY, mode)
            assertEquals(300f, carrierFrequencyHz, 0.01f)
            assertTrue(monochromeFlashMode)
        }
        assertEquals(600, ui.timeline.durationSec)
        assertEquals(150, ui.timeline.curveGranularitySec)
    }

    @Test
    fun savedProgramSurvivesRestartUntilDeleted() {
        newDraft()
        nameField().performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter a name before saving.").assertIsDisplayed()
        // A whitespace-only name is refused with a message and no user program is added.
        assertTrue(ui.presets.none { it.isUserProgram })

        nameField().performTextReplacement("Evening")
        save("Evening")
        back()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Evening"))
        restart()
        // The first scroll proves the list shows the program; the one after `restart` proves it
        // came back from storage.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Evening"))

        openProgram("Evening")
        compose.onNodeWithText("Delete").performClick()
        waitFor { ui.presets.none { it.name == "Evening" } }
        restart()
        // The restart confirms the deletion reached storage, not just the current view model.
        assertTrue(ui.presets.none { it.name == "Evening" })
    }

    @Test
    fun newDraftsAreNumberedPastSavedOnes() {
        newDraft()
        nameField().assert(hasText("Custom 1"))
        save("Custom 1")
        back()
        newDraft()
        // The second draft skips "Custom 1" because a saved program already has that name.
        nameField().assert(hasText("Custom 2"))
    }

    @Test
    fun flashRowsAreAddedRecolouredAndRemoved() {
        newDraft()
        compose.onNodeWithText("Add color row", substring = true).performScrollTo().performClick()
        // Index 1 of the red left swatches is the row just added; one tap steps it to the next
        // palette color, which the check below expects to be GREEN.
        compose.onAllNodesWithContentDescription("Left color: Red")[1].performScrollTo().performClick()
        // The first switch is the monochrome one, then one per row.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        // Removing the first row leaves only the added one.
        compose.onAllNodesWithContentDescription("Remove row")[0].performScrollTo().performClick()

        assertEquals(listOf(FlashSequenceRow(false, FlashPaletteColor.GREEN, FlashPaletteColor.GREEN)), ui.timeline.flashSequence)
        assertEquals(ui.timeline.flashSequence, ui.config.flashSequence)
        // With the one remaining row unsplit, no right swatch is composed.
        compose.onAllNodesWithContentDescription("Right color", substring = true).assertCountEquals(0)
    }

    @Test
    fun draggingACurveDotReshapesTheTimeline() {
        newDraft()
        val before = ui.timeline
        val viewport = before.viewport
        // Picks the first left-curve point at or past the middle of the viewport, so its dot lies
        // on screen.
        val dot = before.visualLeft.points.first { it.tSec >= viewport.startSec + viewport.secondsPerScreen / 2 }
        compose.onAllNodesWithTag("timeline_graph").onFirst().performScrollTo().performTouchInput {
            // The dot's x comes from the viewport and its y from the value, 1 at the top edge and
            // 0 at the bottom, so dragging to y = 0 sets the value to 1.
            val at = Offset(viewport.timeToX(dot.tSec, width.toFloat()), (1 - dot.value01) * height)
            down(at)
            moveTo(at.copy(y = 0f))
            up()
        }

        val after = ui.timeline
        // Exactly one point may differ from the earlier curve's value at its time, and it must be
        // the dragged one.
        val moved = after.visualLeft.points.single { it.value01 != before.visualLeft.valueAt(it.tSec.toFloat()) }
        assertEquals(dot.tSec, moved.tSec)
        assertEquals(1f, moved.value01, 0.01f)
        assertEquals(before.visualRight, after.visualRight)
        compose.onNodeWithText("Unsaved changes").assertExists()
    }

    @Test
    fun startHandleDraggedPastTheEndStopsThere() {
        compose.awaitText("Programs")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Power Warmup"))
        openProgram("Power Warmup")
        val before = ui.timeline
        compose.onAllNodesWithTag("timeline_graph").onFirst().performScrollTo().performTouchInput {
            // Grabs the start handle at its current time and drags it 40 px past the graph's right
            // edge.
            down(Offset(before.viewport.timeToX(before.selection.startSec, width.toFloat()), centerY))
            moveTo(Offset(width + 40f, centerY))
            up()
        }

        val selection = ui.timeline.selection
        assertTrue(selection.startSec > before.selection.startSec)
        // The start moves later but stops at the selection's end instead of passing it, and the
        // screen stays on setup.
        assertTrue(selection.startSec <= selection.endSec)
        compose.onNodeWithText("Start session").assertExists()
    }

    @Test
    fun startsFromSetupRightAfterLaunch() {
        waitFor { ui.settingsLoaded }
        // The config built right after launch passes validation, so a start needs no edits first.
        assertNull(SessionValidator.validate(ui.config))

        openProgram(ui.selectedPreset.name)
        // The active screen draws every frame, so frames are advanced by hand from here on.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Start session").performClick()
        assertNull(ui.lastError)
        assertEquals(RuntimeState.RUNNING, ui.runtimeState)
        // Two seconds of hand-advanced frames let the active screen replace setup.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Start session").assertDoesNotExist()
    }
}
