/*
 * UI tests of the safety notice, the program list and the settings screen. `SafetyNoticeTest`
 * starts with nothing acknowledged, while `SafetyListSettingsTest` writes an acknowledgement and a
 * zero countdown first; in both the fresh-install rule runs before the activity starts. Tests act
 * through the UI or call the view model on the UI thread, then wait for state that arrives from
 * DataStore before checking it.
 */
package solutions.tretter.mindmachine

import android.content.Context
import android.view.WindowInsets
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION

@RunWith(RobolectricTestRunner::class)
class SafetyNoticeTest {
    @get:Rule(order = 0) val fresh = FreshInstallRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun noticeMustBeAcknowledgedBeforeStarting() {
        compose.awaitText("I understand")
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // While the notice is unacknowledged a start returns false and leaves the reason in
        // `lastError`.
        compose.runOnUiThread { assertFalse(vm.startSessionFromProgramSelection("deep_release")) }
        assertEquals("You must acknowledge safety before starting sessions.", vm.ui.value.lastError)

        compose.onNodeWithText("I understand").performClick()
        compose.onNodeWithText(appBarTitle).assertExists()
        // Waits until the acknowledged version in the stored settings reaches the current one.
        compose.waitUntilState { vm.ui.value.settings.safetyAcknowledgedVersion >= SAFETY_VERSION }

        // The notice can be reopened from the list after it has been acknowledged.
        compose.onNodeWithText("Safety notice").performClick()
        compose.onNodeWithText("I understand").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class SafetyListSettingsTest {
    @get:Rule(order = 0) val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION); updateCountdownSeconds(0) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    @Test
    fun startFromListNeedsTypedStart() {
        compose.awaitText(appBarTitle)
        // Index 1 is the second program's start button, which the later check shows belongs to
        // "laser_focus".
        compose.onAllNodesWithContentDescription("Start")[1].performClick()
        compose.onNodeWithText(alertTitle).assertExists()
        val input = compose.onNode(hasSetTextAction())

        // "stop" leaves the confirm button disabled; " start " with spaces around it enables it,
        // so the typed word is compared without its surrounding spaces.
        input.performTextReplacement("stop")
        compose.onNodeWithText("Start").assertIsNotEnabled()
        input.performTextReplacement(" start ")
        val confirm = compose.onNodeWithText("Start").assertIsEnabled()
        // The running session animates every frame, so Compose would never be idle again.
        compose.mainClock.autoAdvance = false
        confirm.performClick()

        // One second of hand-advanced frames lets the running screen with its Stop button appear.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Stop").assertExists()
        assertEquals("laser_focus", vm.ui.value.selectedPreset.id)
        assertEquals(RuntimeState.RUNNING, vm.ui.value.runtimeState)
    }

    @Test
    fun tappingProgramOpensSetup() {
        compose.awaitText(appBarTitle)
        compose.onNodeWithText("Laser Focus").performClick()
        compose.awaitText("Start session")
        assertEquals("laser_focus", vm.ui.value.selectedPreset.id)
    }

    @Test
    fun appBarOpensTheTimelineEditorAndBackReturns() {
        val bars = WindowInsets.Type.systemBars()
        // True only if every system bar type is among the types the window requests visible.
        val barsShown = { (compose.activity.window.insetsController!!.requestedVisibleTypes and bars) == bars }
        compose.awaitText(appBarTitle)
        compose.onNodeWithContentDescription("Timeline editor").performClick()
        compose.awaitText("Minute-based timeline editor")
        assertFalse(barsShown())
        // Back goes through the activity's dispatcher on the UI thread, as a system back press
        // would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText(appBarTitle)
        // The editor hid the system bars; once it has left, they show again.
        compose.waitForIdle()
        assertTrue(barsShown())
    }

    @Test
    fun deleteRemovesSavedProgram() {
        compose.awaitText(appBarTitle)
        compose.runOnUiThread {
            vm.createNewProgramDraft()
            vm.saveCurrentProgram("Mine")
        }
        // Saving completes through storage, so the test waits for the preset list to contain the
        // program.
        compose.waitUntilState { vm.ui.value.presets.any { it.name == "Mine" } }
        // Scrolling brings the program's row into the tree; the single-node lookup that follows
        // needs exactly one Delete button present.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mine"))
        compose.onNodeWithContentDescription("Delete").performClick()

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Mine").fetchSemanticsNodes().isEmpty() }
        assertTrue(vm.ui.value.presets.none { it.name == "Mine" })
    }

    @Test
    fun settingsPersistAcrossRecreate() {
        compose.awaitText(appBarTitle)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Monochrome flashes").assertIsOff().performClick()
        // Index 1 picks the second slider; setting it to 80 changes the label awaited on the next
        // line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        compose.awaitText("Immersive brightness: 80 %")

        // Recreating keeps the activity's view model, so the screen's values alone don't prove
        // storage; the direct read from a new repository below does.
        compose.activityRule.scenario.recreate()
        compose.awaitText("Immersive brightness: 80 %")
        compose.onNodeWithText("Monochrome flashes").assertIsOn()
        val stored = runBlocking { SettingsRepository(ApplicationProvider.getApplicationContext<Context>()).settings.first() }
        assertTrue(stored.monochromeFlashMode)
        assertEquals(80, stored.immersiveBrightnessPercent)
    }
}
