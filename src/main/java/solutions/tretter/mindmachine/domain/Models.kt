/*
 * Converts a stored preset into the configuration a session runs with, copying its fields one to
 * one.
 */
package solutions.tretter.mindmachine.domain

/**
 * The preset carries no mode, so the caller picks one. Monochrome flashing is always false here; a
 * caller must copy the result to turn it on.
 */
fun SessionPreset.toConfig(defaultMode: SessionMode = SessionMode.AUDIO_VISUAL): SessionConfig {
    return SessionConfig(
        presetId = id,
        durationSec = defaultDurationSec,
        mode = defaultMode,
        visualPatternType = visualPatternType,
        flashIntervalMs = flashIntervalMs,
        flashSequence = flashSequence,
        monochromeFlashMode = false,
        intensityPercent = intensityPercent,
        carrierFrequencyHz = carrierFrequencyHz,
        binauralDifferenceHz = binauralDifferenceHz,
    )
}
