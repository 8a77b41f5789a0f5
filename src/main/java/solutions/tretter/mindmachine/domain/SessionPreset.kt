/*
 * Holds one session preset's timing, visual pattern, flash and intensity settings, carrier and
 * binaural frequencies, safety text and sort position.
 */
package solutions.tretter.mindmachine.domain

import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.defaultFlashSequence

/**
 * As a data class, equality compares every property, including the flash sequence list; presets
 * are not user programs unless the flag is set.
 */
data class SessionPreset(
    val id: String,
    val name: String,
    val description: String,
    val defaultDurationSec: Int,
    val visualPatternType: VisualPattern,
    val flashIntervalMs: Int,
    val intensityPercent: Int,
    val carrierFrequencyHz: Float,
    val binauralDifferenceHz: Float,
    val safetyNotice: String,
    val sortOrder: Int,
    val isUserProgram: Boolean = false,
    val flashSequence: List<FlashSequenceRow> = defaultFlashSequence(),
)
