/*
 * Tests the pure session rules: the split-flash sequencer's four-phase cycle, the log-scale
 * mapping from timeline curves to runtime parameters, and the clamping of session progress.
 * Sequencer times are nanosecond stamps built by ms from millisecond offsets to t0.
 */
package solutions.tretter.mindmachine.session

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionRulesTest {
    private val redGreen = SplitFlashFrame(FlashColor.RED, FlashColor.GREEN)
    private val greenRed = SplitFlashFrame(FlashColor.GREEN, FlashColor.RED)
    private val black = SplitFlashFrame(FlashColor.BLACK, FlashColor.BLACK)
    /**
     * t0 is 5 s in nanoseconds, so ms(-1) is still a positive stamp, just earlier than t0.
     */
    private val t0 = 5_000_000_000L

    private fun ms(value: Long) = t0 + value * 1_000_000L

    @Test
    fun sequencerRunsFourPhasesCatchesUpAndRestartsOnAnEarlierTime() {
        val sequencer = SplitFlashSequencer(t0, flashOnMs = 100, flashOffMs = 50)
        // One cycle runs red/green on for 100 ms, black for 50, green/red for 100 and black for
        // 50, so it lasts 300 ms. That makes 250 black and 300 the start of the next cycle.
        val expected = listOf(0L to redGreen, 99L to redGreen, 100L to black, 150L to greenRed, 250L to black, 300L to redGreen)
        expected.forEach { (at, frame) -> assertEquals("at $at ms", frame, sequencer.frameAt(ms(at))) }
        // A late frame skips whole phases: 1000 ms is 100 ms into the fourth cycle (300 ms each).
        assertEquals(black, sequencer.frameAt(ms(1000)))
        // A time before the last one asked for restarts at the first phase.
        assertEquals(redGreen, sequencer.frameAt(ms(-1)))
    }

    @Test
    fun sequencerAppliesNewIntervalsAtTheNextBoundaryOfTheirKind() {
        val sequencer = SplitFlashSequencer(t0, flashOnMs = 100, flashOffMs = 100)
        // This first call places the sequencer inside the first on phase before the intervals
        // change.
        sequencer.frameAt(ms(10))
        sequencer.updateIntervals(flashOnMs = 300, flashOffMs = 50)
        // The running on phase keeps 100 ms, the off phase entered at 100 takes 50 ms and the next
        // on phase 300 ms.
        val expected = listOf(99L to redGreen, 100L to black, 149L to black, 150L to greenRed, 449L to greenRed, 450L to black)
        expected.forEach { (at, frame) -> assertEquals("at $at ms", frame, sequencer.frameAt(ms(at))) }
    }

    @Test
    fun sequencerClampsIntervalsTo50Through2000Ms() {
        val sequencer = SplitFlashSequencer(t0, flashOnMs = 10, flashOffMs = 9_000)
        // The on interval of 10 ms rises to 50 and the off interval of 9,000 falls to 2,000, so
        // black lasts from 50 to 2050.
        val expected = listOf(49L to redGreen, 50L to black, 2049L to black, 2050L to greenRed)
        expected.forEach { (at, frame) -> assertEquals("at $at ms", frame, sequencer.frameAt(ms(at))) }
    }

    @Test
    fun evaluatorMapsEachCurveToItsParameterOnALogScale() {
        val rising = TimelineCurve(listOf(TimelinePoint(0, 0f), TimelinePoint(600, 1f)))
        val falling = TimelineCurve(listOf(TimelinePoint(0, 1f), TimelinePoint(600, 0f)))
        val state = TimelineEditorState.default(600)
            .copy(visualLeft = rising, visualRight = falling, audioLeft = rising, audioRight = falling)
        fun at(tSec: Float) = TimelineRuntimeEvaluator.evaluate(state, tSec)

        // visualLeft drives flashOnMs, visualRight flashOffMs, audioLeft carrierHz and audioRight
        // binauralHz. Curve value 0 gives 50 ms, 200 Hz or 0.5 Hz, and value 1 gives 2000 ms, 1200
        // Hz or 20 Hz.
        assertRuntime(RuntimeParams(50, 2000, 200f, 20f), at(0f))
        assertRuntime(RuntimeParams(2000, 50, 1200f, 0.5f), at(600f))
        // Halfway is the geometric mean of each range.
        assertRuntime(RuntimeParams(316, 316, 489.9f, 3.162f), at(300f))
    }

    private fun assertRuntime(expected: RuntimeParams, actual: RuntimeParams) {
        assertEquals(expected.flashOnMs.toFloat(), actual.flashOnMs.toFloat(), 1f)
        assertEquals(expected.flashOffMs.toFloat(), actual.flashOffMs.toFloat(), 1f)
        assertEquals(expected.carrierHz, actual.carrierHz, 0.1f)
        assertEquals(expected.binauralHz, actual.binauralHz, 0.01f)
    }

    @Test
    fun progressFractionStaysWithinZeroAndOne() {
        // The fraction is the elapsed share: 1 − 150/600 = 0.75. A remaining time above the
        // duration clamps to 0, and one below zero clamps to 1.
        assertEquals(0.75f, sessionProgressFraction(600, 150), 0f)
        assertEquals(0f, sessionProgressFraction(600, 900), 0f)
        assertEquals(1f, sessionProgressFraction(600, -30), 0f)
        // A zero duration counts as one second, so nothing divides by zero.
        assertEquals(1f, sessionProgressFraction(0, 0), 0f)
    }
}
