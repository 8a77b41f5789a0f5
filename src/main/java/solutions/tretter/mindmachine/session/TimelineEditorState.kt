/*
 * Holds the immutable editor state for a session timeline: its duration, its curve sampling step,
 * the flash sequence, the selection, the viewport, four curves and playback. Every mutator returns
 * this same instance or a new copy, never a changed object. Duration and step changes first go
 * through the companion helpers, snapDuration then allowedGranularitySteps then
 * normalizeGranularitySec, and then apply the resulting values to all four curves in one copy so
 * they stay on the same grid.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.abs
import kotlin.math.min

/**
 * Fallback step in seconds; normalizeGranularitySec may replace it with the nearest allowed step.
 */
const val TIMELINE_DEFAULT_GRANULARITY_SEC = 60
const val TIMELINE_MIN_GRANULARITY_SEC = 30
/**
 * Upper bound of 30 minutes on the step, though allowedGranularitySteps also caps it at the
 * duration.
 */
const val TIMELINE_MAX_GRANULARITY_SEC = 30 * 60

/**
 * Together with MAX_DURATION_SEC this bounds every snapped duration to between 1 and 60 minutes.
 */
private const val MIN_DURATION_SEC = 60
private const val MAX_DURATION_SEC = 60 * 60

data class TimelineEditorState(
    val durationSec: Int,
    val curveGranularitySec: Int,
    val flashSequence: List<FlashSequenceRow>,
    val selection: TimelineSelection,
    val viewport: TimelineViewport,
    val activeCurve: ActiveCurve,
    val visualLeft: TimelineCurve,
    val visualRight: TimelineCurve,
    val audioLeft: TimelineCurve,
    val audioRight: TimelineCurve,
    val isPlaying: Boolean,
    val playheadSec: Float
) {
    enum class ActiveCurve {
        VISUAL_LEFT,
        VISUAL_RIGHT,
        AUDIO_LEFT,
        AUDIO_RIGHT
    }

    /**
     * Reads one of the four curve fields chosen by the enum, the read counterpart of withCurve.
     */
    fun curveFor(id: ActiveCurve): TimelineCurve = when (id) {
        ActiveCurve.VISUAL_LEFT -> visualLeft
        ActiveCurve.VISUAL_RIGHT -> visualRight
        ActiveCurve.AUDIO_LEFT -> audioLeft
        ActiveCurve.AUDIO_RIGHT -> audioRight
    }

    /**
     * The incoming curve is passed through ensureTimelinePoints with this state's duration and
     * step before it is stored, so the stored curve is that result and not the caller's object.
     */
    fun withCurve(id: ActiveCurve, curve: TimelineCurve): TimelineEditorState {
        val normalized = curve.ensureTimelinePoints(
            durationSec = durationSec,
            granularitySec = curveGranularitySec
        )
        return when (id) {
            ActiveCurve.VISUAL_LEFT -> copy(visualLeft = normalized)
            ActiveCurve.VISUAL_RIGHT -> copy(visualRight = normalized)
            ActiveCurve.AUDIO_LEFT -> copy(audioLeft = normalized)
            ActiveCurve.AUDIO_RIGHT -> copy(audioRight = normalized)
        }
    }

    /**
     * An empty list is replaced by the default sequence, so the stored sequence is never empty
     * through this path.
     */
    fun withFlashSequence(sequence: List<FlashSequenceRow>): TimelineEditorState =
        copy(flashSequence = sequence.ifEmpty { defaultFlashSequence() })

    /**
     * Only ever grows the timeline: a target that snaps to the current length or less returns this
     * unchanged. For example, a duration of 600 and a target of 1000 snap to 1020, and step 60
     * stays because it divides 1020. The selection end is raised but its start is kept, and the
     * viewport is not touched.
     */
    fun extendDurationTo(atLeastSec: Int): TimelineEditorState {
        val snapped = snapDuration(atLeastSec)
        if (snapped <= durationSec) return this
        val normalizedGranularity = normalizeGranularitySec(
            granularitySec = curveGranularitySec,
            durationSec = snapped
        )
        return copy(
            durationSec = snapped,
            curveGranularitySec = normalizedGranularity,
            selection = selection.copy(endSec = maxOf(selection.endSec, snapped)),
            visualLeft = visualLeft.extendTo(snapped, normalizedGranularity),
            visualRight = visualRight.extendTo(snapped, normalizedGranularity),
            audioLeft = audioLeft.extendTo(snapped, normalizedGranularity),
            audioRight = audioRight.extendTo(snapped, normalizedGranularity)
        )
    }

    fun setDurationSec(newDurationSec: Int): TimelineEditorState {
        val snapped = snapDuration(newDurationSec)
        if (snapped == durationSec) return this
        val normalizedGranularity = normalizeGranularitySec(
            granularitySec = curveGranularitySec,
            durationSec = snapped
        )
        // Growing reuses extendDurationTo and then resets the selection to cover the whole new
        // range.
        if (snapped > durationSec) {
            return extendDurationTo(snapped).copy(
                curveGranularitySec = normalizedGranularity,
                selection = selection.copy(startSec = 0, endSec = snapped)
            )
        }

        // When shrinking, only the viewport start is clamped into the new length; its other fields
        // are copied as they are.
        val shrunkViewport = viewport.copy(
            startSec = viewport.startSec.coerceAtMost(snapped.toFloat())
        )
        // Example of a shrink from 1200 with step 300 to 420: the allowed steps are 30, 60, 210
        // and 420, so 210 is chosen because it is 90 away versus 120. The curves are trimmed with
        // that step.
        return copy(
            durationSec = snapped,
            curveGranularitySec = normalizedGranularity,
            selection = TimelineSelection(startSec = 0, endSec = snapped),
            viewport = shrunkViewport,
            visualLeft = visualLeft.trimTo(snapped, normalizedGranularity),
            visualRight = visualRight.trimTo(snapped, normalizedGranularity),
            audioLeft = audioLeft.trimTo(snapped, normalizedGranularity),
            audioRight = audioRight.trimTo(snapped, normalizedGranularity),
            playheadSec = playheadSec.coerceIn(0f, snapped.toFloat())
        )
    }

    /**
     * Requests snap to the nearest allowed step. An unchanged result returns this; otherwise all
     * four curves are passed through ensureTimelinePoints at the new step.
     */
    fun setCurveGranularitySec(newGranularitySec: Int): TimelineEditorState {
        val normalized = normalizeGranularitySec(
            granularitySec = newGranularitySec,
            durationSec = durationSec
        )
        if (normalized == curveGranularitySec) return this
        return copy(
            curveGranularitySec = normalized,
            visualLeft = visualLeft.ensureTimelinePoints(durationSec, normalized),
            visualRight = visualRight.ensureTimelinePoints(durationSec, normalized),
            audioLeft = audioLeft.ensureTimelinePoints(durationSec, normalized),
            audioRight = audioRight.ensureTimelinePoints(durationSec, normalized)
        )
    }

    fun clampSelection(): TimelineEditorState {
        val safeStart = selection.startSec.coerceIn(0, durationSec)
        val safeEnd = selection.endSec.coerceIn(0, durationSec)
        // Selections shorter than one minute are widened to at least one minute where possible.
        val fixed = if ((safeEnd - safeStart) < MIN_DURATION_SEC) {
            val forcedEnd = (safeStart + MIN_DURATION_SEC).coerceAtMost(durationSec)
            TimelineSelection(startSec = safeStart, endSec = forcedEnd)
        } else {
            TimelineSelection(startSec = safeStart, endSec = safeEnd)
        }
        val updatedDuration = maxOf(durationSec, fixed.endSec)
        return copy(
            selection = fixed,
            durationSec = updatedDuration
        ).let {
            // Final clamp of the duration into the 60 to 3600 second range; this is a clamp only,
            // with no rounding to a minute.
            it.copy(durationSec = it.durationSec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC))
        }
    }

    companion object {
        // Clamps to the allowed range and rounds to the nearest full minute.
        fun snapDuration(durationSec: Int): Int {
            val clamped = durationSec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC)
            // Adding 30 before the integer division makes it round to the nearest minute, for
            // example 95 becomes 120 and 89 becomes 60.
            return ((clamped + 30) / 60) * 60
        }

        // Multiples of the minimum granularity that divide the snapped duration evenly.
        fun allowedGranularitySteps(durationSec: Int): List<Int> {
            val snappedDuration = snapDuration(durationSec)
            val upperBound = min(TIMELINE_MAX_GRANULARITY_SEC, snappedDuration)
            // For 1200 this yields 30, 60, 120, 150, 240, 300, 600 and 1200.
            val steps = (TIMELINE_MIN_GRANULARITY_SEC..upperBound step TIMELINE_MIN_GRANULARITY_SEC)
                .filter { snappedDuration % it == 0 }
            return steps.ifEmpty { listOf(snappedDuration) }
        }

        fun normalizeGranularitySec(granularitySec: Int, durationSec: Int): Int {
            return allowedGranularitySteps(durationSec)
                .minBy { step -> abs(step - granularitySec) }
        }

        /**
         * The default of 1200 gives step 60, a viewport width of 600, and all four curves sharing
         * one constant curve at 0.5.
         */
        fun default(durationSec: Int = 1200): TimelineEditorState {
            val normalizedDuration = snapDuration(durationSec)
            val normalizedGranularity = normalizeGranularitySec(
                granularitySec = TIMELINE_DEFAULT_GRANULARITY_SEC,
                durationSec = normalizedDuration
            )
            val curve = TimelineCurve.constant(
                value01 = 0.5f,
                durationSec = normalizedDuration,
                granularitySec = normalizedGranularity
            )
            return TimelineEditorState(
                durationSec = normalizedDuration,
                curveGranularitySec = normalizedGranularity,
                flashSequence = defaultFlashSequence(),
                selection = TimelineSelection(startSec = 0, endSec = normalizedDuration),
                viewport = TimelineViewport(0f, min(600f, normalizedDuration.toFloat())),
                activeCurve = ActiveCurve.VISUAL_LEFT,
                visualLeft = curve,
                visualRight = curve,
                audioLeft = curve,
                audioRight = curve,
                isPlaying = false,
                playheadSec = 0f
            )
        }
    }
}
