/*
 * Describes one session's full parameters as an immutable value. The flash sequence defaults to
 * the rows from defaultFlashSequence, and monochrome flashing defaults to off.
 */
package solutions.tretter.mindmachine.domain

import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.defaultFlashSequence

/**
 * durationSec is in seconds; the presets fill it as minutes times sixty.
 */
data class SessionConfig(
    val presetId: String,
    val durationSec: Int,
    val mode: SessionMode,
    val visualPatternType: VisualPattern,
    val flashIntervalMs: Int,
    val flashSequence: List<FlashSequenceRow> = defaultFlashSequence(),
    val monochromeFlashMode: Boolean = false,
    val intensityPercent: Int,
    val carrierFrequencyHz: Float,
    val binauralDifferenceHz: Float,
)
