/*
 * Tests the setup rules: SessionValidator's bounds and messages, how TimelineEditorState snaps
 * durations and curve steps and resamples its curves, TimelineCurve interpolation, and
 * UserProgramRepository's JSON storage in the program DataStore. The storage tests block on each
 * suspending call and read the first value of userPrograms.
 */
package solutions.tretter.mindmachine.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.FreshInstallRule
import solutions.tretter.mindmachine.data.UserProgramEntity
import solutions.tretter.mindmachine.data.UserProgramRepository
import solutions.tretter.mindmachine.data.programDataStore
import solutions.tretter.mindmachine.domain.SessionConfig
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.domain.VisualPattern

@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    @get:Rule
    val fresh = FreshInstallRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun validatorAcceptsInclusiveBoundsAndReportsTheFirstBreach() {
        // low holds every lower bound (60 s, 50 ms, 200 Hz, 0.5 Hz) and high every upper one, so
        // both pass only if the bounds are inclusive.
        val low = SessionConfig("p", 60, SessionMode.AUDIO_VISUAL, VisualPattern.FLASH, 50, intensityPercent = 60, carrierFrequencyHz = 200f, binauralDifferenceHz = 0.5f)
        val high = low.copy(durationSec = 3600, flashIntervalMs = 2000, carrierFrequencyHz = 1200f, binauralDifferenceHz = 20f)
        assertNull(SessionValidator.validate(low))
        assertNull(SessionValidator.validate(high))

        // This config breaks both duration and carrier, yet only the duration message comes back,
        // so duration is checked first.
        assertEquals("Duration must be 1 minute to 60 minutes.", SessionValidator.validate(high.copy(durationSec = 3601, carrierFrequencyHz = 0f)))
        assertEquals("Flash interval must be 0.05 to 2.00 seconds.", SessionValidator.validate(low.copy(flashIntervalMs = 49)))
        assertEquals("Carrier frequency must be between 200 and 1200 Hz.", SessionValidator.validate(low.copy(carrierFrequencyHz = Float.NaN)))
        assertEquals("Binaural difference must be between 0.5 and 20.", SessionValidator.validate(high.copy(binauralDifferenceHz = 20.01f)))
    }

    @Test
    fun durationSnapsToWholeMinutesWithinOneHour() {
        // 0 rises to one minute, 89 s rounds down, 90 s rounds up to two minutes and 5000 s caps
        // at 3600.
        assertEquals(listOf(60, 60, 120, 3600), listOf(0, 89, 90, 5000).map(TimelineEditorState::snapDuration))

        val grown = TimelineEditorState.default(1200).setCurveGranularitySec(150).setDurationSec(1250)
        assertEquals(1260, grown.durationSec)
        // 150 does not divide 1260; the nearest step that does is 180.
        assertEquals(180, grown.curveGranularitySec)
        // The curves are resampled at the new step, giving points 0, 180, …, 1260, and the
        // selection widens to the whole timeline.
        assertEquals((0..1260 step 180).toList(), grown.audioRight.points.map { it.tSec })
        assertEquals(TimelineSelection(0, 1260), grown.selection)

        // Shrinking to 600 makes 180 no longer divide the duration, and the nearest step that does
        // is 150. The playhead at 900 is pulled back to the end.
        val shrunk = grown.copy(playheadSec = 900f).setDurationSec(600)
        assertEquals(600, shrunk.durationSec)
        assertEquals(150, shrunk.curveGranularitySec)
        assertEquals(TimelineSelection(0, 600), shrunk.selection)
        assertEquals(600f, shrunk.playheadSec)
        assertEquals(600, shrunk.visualLeft.points.last().tSec)
    }

    @Test
    fun granularityStepsDivideTheDuration() {
        // Only steps that divide 1200 are listed. 180, a step for 1260, is missing because
        // 1200/180 is not whole.
        assertEquals(listOf(30, 60, 120, 150, 240, 300, 600, 1200), TimelineEditorState.allowedGranularitySteps(1200))
        // A tie goes to the smaller step, and the steps follow the snapped duration.
        assertEquals(240, TimelineEditorState.normalizeGranularitySec(270, 1200))
        // 70 s snaps to 60, which leaves only 30 and 60.
        assertEquals(listOf(30, 60), TimelineEditorState.allowedGranularitySteps(70))

        val state = TimelineEditorState.default(1200)
        // Asking for the step already in use returns the same instance, so 60 is the default step
        // for 1200 s.
        assertTrue(state.setCurveGranularitySec(60) === state)
        val coarse = state.setCurveGranularitySec(590)
        assertEquals(600, coarse.curveGranularitySec)
        assertEquals(listOf(0, 600, 1200), coarse.visualRight.points.map { it.tSec })
    }

    @Test
    fun curveValueInterpolatesBetweenPointsAndHoldsItsEnds() {
        // The points are given out of order and read by time: 0 → 0.2, 60 → 0.8, 120 → 0.4. So 30
        // s lies halfway between 0.2 and 0.8, and 90 s halfway between 0.8 and 0.4.
        val curve = TimelineCurve(listOf(TimelinePoint(60, 0.8f), TimelinePoint(0, 0.2f), TimelinePoint(120, 0.4f)))
        assertEquals(0.5f, curve.valueAt(30f), 1e-6f)
        assertEquals(0.6f, curve.valueAt(90f), 1e-6f)
        assertEquals(0.2f, curve.valueAt(-5f), 0f)
        assertEquals(0.4f, curve.valueAt(500f), 0f)
        // An empty curve reads 0.5, and a single point gives its value at every time.
        assertEquals(0.5f, TimelineCurve(emptyList()).valueAt(10f), 0f)
        assertEquals(0.9f, TimelineCurve(listOf(TimelinePoint(300, 0.9f))).valueAt(0f), 0f)
    }

    @Test
    fun programsRoundTripThroughStorage() = runBlocking {
        val repository = UserProgramRepository(context)
        // The timeline sets a non-default step, curve, flash sequence, selection, viewport and
        // active curve, so the equality check covers each of them after a store and load.
        val timeline = TimelineEditorState.default(600).setCurveGranularitySec(120)
            .withCurve(TimelineEditorState.ActiveCurve.AUDIO_LEFT, TimelineCurve(listOf(TimelinePoint(0, 0.1f), TimelinePoint(600, 0.7f))))
            .withFlashSequence(listOf(FlashSequenceRow(false, FlashPaletteColor.BLUE, FlashPaletteColor.WHITE), FlashSequenceRow()))
            .copy(selection = TimelineSelection(60, 480), viewport = TimelineViewport(30f, 300f), activeCurve = TimelineEditorState.ActiveCurve.AUDIO_LEFT)
        val later = UserProgramEntity("user-b", "Later", "Custom program", TimelineEditorState.default(), sortOrder = 1002)
        val first = UserProgramEntity("user-a", "First", "Custom program", timeline, sortOrder = 1001)

        // later is stored first yet listed second, so the list follows sortOrder (1001 before
        // 1002), not insertion order.
        repository.upsert(later)
        repository.upsert(first)
        assertEquals(listOf(first, later), repository.userPrograms.first())

        // An upsert with a stored id replaces that program rather than adding a second one.
        repository.upsert(first.copy(name = "Renamed"))
        repository.delete("user-b")
        assertEquals(listOf(first.copy(name = "Renamed")), repository.userPrograms.first())
    }

    @Test
    fun corruptStoredProgramsReadAsNone() = runBlocking {
        val repository = UserProgramRepository(context)
        repository.upsert(UserProgramEntity("user-a", "Kept", "Custom program", TimelineEditorState.default(), 1000))
        val key = stringPreferencesKey("user_programs_json")
        val stored = context.programDataStore.data.first()[key]!!

        // The three values are malformed JSON, a program missing its audioRight field and an
        // unknown enum name. Each must load as an empty list rather than throw, and raw serves as
        // the failure message.
        for (raw in listOf("{not json", stored.replace("\"audioRight\"", "\"audioGone\""), stored.replace("\"RED\"", "\"PINK\""))) {
            context.programDataStore.edit { it[key] = raw }
            assertEquals(raw, emptyList<UserProgramEntity>(), repository.userPrograms.first())
        }
    }
}
