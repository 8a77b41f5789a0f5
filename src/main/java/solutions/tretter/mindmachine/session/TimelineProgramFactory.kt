/*
 * Builds editor timelines from session presets and turns edited timelines back into presets. A
 * preset whose id matches one of the eight built-in programs gets a hand-authored timeline with a
 * control point every minute. Any other preset becomes four flat curves that hold its single flash
 * interval, carrier and binaural difference. Curve values are stored as normalized positions
 * produced by ParameterMapping.invLog01 over the ParameterRanges bounds, and toPreset maps them
 * back with logMap01. The preset form keeps only the values at time zero, the duration and the
 * flash sequence, so shaped curves flatten when a timeline is saved.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.min
import kotlin.math.roundToInt
import solutions.tretter.mindmachine.domain.SessionPreset
import solutions.tretter.mindmachine.domain.VisualPattern
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MIN
import solutions.tretter.mindmachine.session.TimelineEditorState.ActiveCurve

/**
 * Stateless apart from the built-in table, which is built once when the object is first used.
 */
object TimelineProgramFactory {
    /**
     * The built-in lookup takes priority: for a built-in id, the preset's own duration, flash
     * interval and frequencies are ignored entirely.
     */
    fun fromPreset(preset: SessionPreset): TimelineEditorState = builtInTimelineForPresetId(preset.id)
        ?: constantTimelineFromPreset(preset)

    /**
     * Exact, case-sensitive key match; returns null for any id that is not in builtInPrograms.
     */
    fun builtInTimelineForPresetId(id: String): TimelineEditorState? = builtInPrograms[id]

    /**
     * Only the first point of three curves survives: visualLeft, audioLeft and audioRight at 0 s.
     * The visualRight curve and every later point are dropped, and intensity and pattern type are
     * fixed values that do not come from the timeline.
     */
    fun toPreset(
        id: String,
        name: String,
        description: String,
        timeline: TimelineEditorState,
        sortOrder: Int,
        isUserProgram: Boolean,
    ): SessionPreset {
        // The flash interval is rounded and then clamped to 50..2000 ms, so a mapped 2004.6
        // becomes 2005 and then 2000. The carrier and the binaural difference are passed through
        // without clamping.
        val flashMs = ParameterMapping.logMap01(timeline.visualLeft.valueAt(0f), FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX).roundToInt().coerceIn(50, 2000)
        val carrier = ParameterMapping.logMap01(timeline.audioLeft.valueAt(0f), CARRIER_HZ_MIN, CARRIER_HZ_MAX)
        val diff = ParameterMapping.logMap01(timeline.audioRight.valueAt(0f), BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)
        return SessionPreset(
            id = id,
            name = name,
            description = description,
            defaultDurationSec = timeline.durationSec,
            visualPatternType = VisualPattern.FLASH,
            flashIntervalMs = flashMs,
            intensityPercent = 60,
            carrierFrequencyHz = carrier,
            binauralDifferenceHz = diff,
            safetyNotice = "Stop if discomfort occurs.",
            sortOrder = sortOrder,
            isUserProgram = isUserProgram,
            flashSequence = timeline.flashSequence,
        )
    }

    /**
     * The duration is clamped to 60..28,800 s, so a 30 s preset yields a 60 s timeline. Both
     * visual curves share one flash value, so the left and right channels start identical.
     */
    private fun constantTimelineFromPreset(preset: SessionPreset): TimelineEditorState {
        val duration = preset.defaultDurationSec.coerceIn(60, 28_800)
        val flashNorm = ParameterMapping.invLog01(preset.flashIntervalMs.toFloat(), FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX)
        val carrierNorm = ParameterMapping.invLog01(preset.carrierFrequencyHz, CARRIER_HZ_MIN, CARRIER_HZ_MAX)
        val diffNorm = ParameterMapping.invLog01(preset.binauralDifferenceHz, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)
        // The selection spans the whole timeline. The viewport shows the first 600 s, or the whole
        // timeline when it is shorter: a 300 s timeline gets a 300 s view.
        return TimelineEditorState(
            durationSec = duration,
            curveGranularitySec = 60,
            flashSequence = preset.flashSequence,
            selection = TimelineSelection(0, duration),
            viewport = TimelineViewport(0f, min(600f, duration.toFloat())),
            activeCurve = ActiveCurve.VISUAL_LEFT,
            visualLeft = TimelineCurve.constant(flashNorm, duration),
            visualRight = TimelineCurve.constant(flashNorm, duration),
            audioLeft = TimelineCurve.constant(carrierNorm, duration),
            audioRight = TimelineCurve.constant(diffNorm, duration),
            isPlaying = false,
            playheadSec = 0f,
        )
    }

    /**
     * Each list must hold durationSec / 60 + 1 values. For deep_release, 1080 s gives 19 values
     * per list. A wrong length makes a require in timeline throw while this object initializes, so
     * every use of the object fails, not just the broken entry. Flash values are in milliseconds
     * and audio values in hertz; both are normalized when the curve is built.
     */
    private val builtInPrograms: Map<String, TimelineEditorState> = mapOf(
        "deep_release" to timeline(
            durationSec = 1080,
            visualLeftMs = listOf(320, 300, 280, 260, 250, 240, 230, 220, 210, 200, 210, 220, 240, 260, 280, 300, 320, 340, 360),
            visualRightMs = listOf(360, 340, 320, 300, 280, 270, 260, 250, 240, 230, 240, 250, 270, 290, 310, 330, 350, 370, 390),
            audioLeftHz = listOf(190f, 188f, 186f, 184f, 182f, 180f, 178f, 176f, 174f, 172f, 170f, 168f, 166f, 164f, 162f, 160f, 158f, 156f, 154f),
            audioRightHz = listOf(7f, 6.6f, 6.2f, 5.8f, 5.4f, 5f, 4.8f, 4.6f, 4.4f, 4.2f, 4f, 3.8f, 3.6f, 3.4f, 3.2f, 3f, 2.8f, 2.6f, 2.4f),
        ),
        "laser_focus" to timeline(
            durationSec = 960,
            visualLeftMs = listOf(180, 170, 160, 150, 140, 130, 120, 110, 100, 95, 95, 95, 100, 105, 110, 115, 120),
            visualRightMs = listOf(200, 190, 180, 170, 160, 150, 140, 130, 120, 115, 115, 115, 120, 125, 130, 135, 140),
            audioLeftHz = listOf(205f, 208f, 212f, 216f, 220f, 224f, 228f, 232f, 236f, 240f, 242f, 244f, 246f, 248f, 250f, 248f, 245f),
            audioRightHz = listOf(8f, 8.5f, 9f, 9.5f, 10f, 10.5f, 11f, 11.5f, 12f, 12f, 11.5f, 11f, 10.5f, 10f, 9.5f, 9f, 8.5f),
        ),
        "creative_drift" to timeline(
            durationSec = 1320,
            visualLeftMs = listOf(220, 200, 180, 160, 180, 210, 240, 270, 250, 220, 190, 170, 190, 220, 250, 280, 260, 230, 200, 180, 200, 230, 260),
            visualRightMs = listOf(260, 240, 220, 200, 220, 250, 280, 310, 290, 260, 230, 210, 230, 260, 290, 320, 300, 270, 240, 220, 240, 270, 300),
            audioLeftHz = listOf(200f, 204f, 208f, 212f, 216f, 220f, 224f, 228f, 224f, 220f, 216f, 212f, 208f, 204f, 200f, 196f, 192f, 196f, 200f, 204f, 208f, 212f, 216f),
            audioRightHz = listOf(6f, 6.8f, 7.6f, 8.4f, 9.2f, 10f, 9.4f, 8.8f, 8.2f, 7.6f, 7f, 6.4f, 5.8f, 5.2f, 4.6f, 4f, 4.8f, 5.6f, 6.4f, 7.2f, 8f, 8.8f, 9.6f),
        ),
        "reset_breath" to timeline(
            durationSec = 720,
            visualLeftMs = listOf(360, 340, 320, 300, 280, 260, 240, 260, 280, 300, 320, 340, 360),
            visualRightMs = listOf(390, 370, 350, 330, 310, 290, 270, 290, 310, 330, 350, 370, 390),
            audioLeftHz = listOf(175f, 173f, 171f, 169f, 167f, 165f, 163f, 165f, 167f, 169f, 171f, 173f, 175f),
            audioRightHz = listOf(6.5f, 6.2f, 5.9f, 5.6f, 5.3f, 5f, 4.7f, 5f, 5.3f, 5.6f, 5.9f, 6.2f, 6.5f),
        ),
        "night_rampdown" to timeline(
            durationSec = 1680,
            visualLeftMs = listOf(300, 290, 280, 270, 260, 250, 240, 230, 220, 210, 205, 200, 205, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 320, 340, 360, 380, 400, 420),
            visualRightMs = listOf(330, 320, 310, 300, 290, 280, 270, 260, 250, 240, 235, 230, 235, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330, 350, 370, 390, 410, 430, 450),
            audioLeftHz = listOf(182f, 181f, 180f, 179f, 178f, 177f, 176f, 175f, 174f, 173f, 172f, 171f, 170f, 169f, 168f, 167f, 166f, 165f, 164f, 163f, 162f, 161f, 160f, 159f, 158f, 157f, 156f, 155f, 154f),
            audioRightHz = listOf(5f, 4.9f, 4.8f, 4.7f, 4.6f, 4.5f, 4.4f, 4.3f, 4.2f, 4.1f, 4f, 3.9f, 3.8f, 3.7f, 3.6f, 3.5f, 3.4f, 3.3f, 3.2f, 3.1f, 3f, 2.9f, 2.8f, 2.7f, 2.6f, 2.5f, 2.4f, 2.3f, 2.2f),
        ),
        "power_warmup" to timeline(
            durationSec = 540,
            visualLeftMs = listOf(140, 130, 120, 110, 100, 90, 85, 90, 100, 115),
            visualRightMs = listOf(160, 150, 140, 130, 120, 110, 105, 110, 120, 135),
            audioLeftHz = listOf(220f, 225f, 230f, 235f, 240f, 245f, 250f, 248f, 244f, 238f),
            audioRightHz = listOf(10f, 11f, 12f, 13f, 14f, 15f, 14f, 13f, 12f, 11f),
        ),
        "body_scan" to timeline(
            durationSec = 1200,
            visualLeftMs = listOf(260, 250, 240, 230, 220, 210, 200, 190, 200, 210, 220, 230, 240, 250, 260, 250, 240, 230, 220, 210, 200),
            visualRightMs = listOf(290, 280, 270, 260, 250, 240, 230, 220, 230, 240, 250, 260, 270, 280, 290, 280, 270, 260, 250, 240, 230),
            audioLeftHz = listOf(195f, 194f, 193f, 192f, 191f, 190f, 189f, 188f, 187f, 186f, 185f, 186f, 187f, 188f, 189f, 190f, 191f, 192f, 193f, 194f, 195f),
            audioRightHz = listOf(7.2f, 7f, 6.8f, 6.6f, 6.4f, 6.2f, 6f, 5.8f, 5.6f, 5.4f, 5.2f, 5.4f, 5.6f, 5.8f, 6f, 6.2f, 6.4f, 6.6f, 6.8f, 7f, 7.2f),
        ),
        "storm_to_still" to timeline(
            durationSec = 1440,
            visualLeftMs = listOf(140, 130, 120, 110, 100, 95, 90, 100, 120, 150, 180, 210, 240, 270, 300, 330, 340, 350, 360, 370, 380, 390, 400, 410, 420),
            visualRightMs = listOf(170, 160, 150, 140, 130, 125, 120, 130, 150, 180, 210, 240, 270, 300, 330, 360, 370, 380, 390, 400, 410, 420, 430, 440, 450),
            audioLeftHz = listOf(230f, 232f, 234f, 236f, 238f, 240f, 242f, 238f, 232f, 226f, 220f, 214f, 208f, 202f, 196f, 190f, 186f, 182f, 178f, 174f, 170f, 166f, 162f, 158f, 154f),
            audioRightHz = listOf(12f, 12.5f, 13f, 13.5f, 14f, 14.5f, 15f, 14f, 13f, 12f, 11f, 10f, 9f, 8f, 7f, 6f, 5.5f, 5f, 4.5f, 4f, 3.6f, 3.2f, 2.9f, 2.6f, 2.4f),
        ),
    )

    /**
     * Expands per-minute lists into a full editor state, starting paused with the playhead at 0
     * and the left visual curve active.
     */
    private fun timeline(
        durationSec: Int,
        visualLeftMs: List<Int>,
        visualRightMs: List<Int>,
        audioLeftHz: List<Float>,
        audioRightHz: List<Float>,
    ): TimelineEditorState {
        // One control point per minute, including both ends
        val controlPoints = durationSec / 60 + 1
        // Integer division truncates, so a 1000 s program needs 17 points, and its last point sits
        // at 960 s rather than at the end.
        require(visualLeftMs.size == controlPoints)
        require(visualRightMs.size == controlPoints)
        require(audioLeftHz.size == controlPoints)
        require(audioRightHz.size == controlPoints)
        // Built-ins always get defaultFlashSequence(), whereas constantTimelineFromPreset keeps
        // the preset's own sequence.
        return TimelineEditorState(
            durationSec = durationSec,
            curveGranularitySec = 60,
            flashSequence = defaultFlashSequence(),
            selection = TimelineSelection(0, durationSec),
            viewport = TimelineViewport(0f, min(600f, durationSec.toFloat())),
            activeCurve = ActiveCurve.VISUAL_LEFT,
            visualLeft = curveFromMs(visualLeftMs),
            visualRight = curveFromMs(visualRightMs),
            audioLeft = curveFromHz(audioLeftHz, CARRIER_HZ_MIN, CARRIER_HZ_MAX),
            audioRight = curveFromHz(audioRightHz, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX),
            isPlaying = false,
            playheadSec = 0f,
        )
    }

    /**
     * Point i is placed at i * 60 seconds to match curveGranularitySec = 60, so index 3 lands at
     * 180 s. Values are normalized against the flash-interval range.
     */
    private fun curveFromMs(values: List<Int>): TimelineCurve =
        TimelineCurve(values.mapIndexed { index, value -> TimelinePoint(index * 60, ParameterMapping.invLog01(value.toFloat(), FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX)) })

    /**
     * The bounds are parameters so that one helper can build the carrier curve and the binaural
     * curve, each against its own range.
     */
    private fun curveFromHz(values: List<Float>, minValue: Float, maxValue: Float): TimelineCurve =
        TimelineCurve(values.mapIndexed { index, value -> TimelinePoint(index * 60, ParameterMapping.invLog01(value, minValue, maxValue)) })
}
