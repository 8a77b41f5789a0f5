/*
 * Supplies the fixed catalogue of built-in session presets, defined in code as one list. Each
 * entry fills a SessionPreset with a duration, a visual pattern, flash timing, intensity, two
 * audio frequencies and a safety notice. toConfig then turns a chosen entry into a SessionConfig.
 */
package solutions.tretter.mindmachine.domain

/**
 * As a Kotlin object, Presets is created once on first use, so builtIn is built a single time and
 * shared by every caller. For example, laser_focus passed through toConfig gives durationSec 960,
 * flashIntervalMs 120, intensityPercent 66 and mode AUDIO_VISUAL. No entry sets flashSequence, so
 * each one takes whatever default SessionPreset declares.
 */
object Presets {
    /**
     * The eight entries appear in sortOrder from 1 to 8, and every id is distinct, so a lookup by
     * id finds at most one match. Durations are written as minutes times sixty, which gives
     * seconds from 540 for power_warmup up to 1680 for night_rampdown. The three FLASH presets run
     * faster and stronger than the five PULSE ones: flash intervals of 95 to 150 ms against 190 to
     * 360 ms, intensity 61 to 68 against 40 to 58, carrier 215 to 245 Hz against 160 to 205 Hz,
     * and binaural difference 9 to 14 Hz against 2.8 to 8 Hz.
     */
    val builtIn: List<SessionPreset> =
        listOf(
            SessionPreset(
                id = "deep_release",
                name = "Deep Release",
                description = "Slow descent into calm with a soft ending",
                defaultDurationSec = 18 * 60,
                visualPatternType = VisualPattern.PULSE,
                flashIntervalMs = 260,
                intensityPercent = 52,
                carrierFrequencyHz = 180f,
                binauralDifferenceHz = 4.5f,
                safetyNotice = "Stop if discomfort occurs.",
                sortOrder = 1,
            ),
            SessionPreset(
                id = "laser_focus",
                name = "Laser Focus",
                description = "Progressive ramp to sharp attention and steady drive",
                defaultDurationSec = 16 * 60,
                visualPatternType = VisualPattern.FLASH,
                flashIntervalMs = 120,
                intensityPercent = 66,
                carrierFrequencyHz = 220f,
                binauralDifferenceHz = 12f,
                safetyNotice = "Use in a safe seated place only.",
                sortOrder = 2,
            ),
            SessionPreset(
                id = "creative_drift",
                name = "Creative Drift",
                description = "Alternating intensity waves for idea exploration",
                defaultDurationSec = 22 * 60,
                visualPatternType = VisualPattern.PULSE,
                flashIntervalMs = 190,
                intensityPercent = 58,
                carrierFrequencyHz = 205f,
                binauralDifferenceHz = 8f,
                safetyNotice = "Use only in a safe resting environment.",
                sortOrder = 3,
            ),
            SessionPreset(
                id = "reset_breath",
                name = "Reset Breath",
                description = "Gentle rhythmic arcs designed for breathing cadence",
                defaultDurationSec = 12 * 60,
                visualPatternType = VisualPattern.PULSE,
                flashIntervalMs = 300,
                intensityPercent = 46,
                carrierFrequencyHz = 170f,
                binauralDifferenceHz = 5.5f,
                safetyNotice = "Do not use while driving or operating machinery.",
                sortOrder = 4,
            ),
            SessionPreset(
                id = "night_rampdown",
                name = "Night Rampdown",
                description = "Long taper from busy mind to pre-sleep stillness",
                defaultDurationSec = 28 * 60,
                visualPatternType = VisualPattern.PULSE,
                flashIntervalMs = 360,
                intensityPercent = 40,
                carrierFrequencyHz = 160f,
                binauralDifferenceHz = 2.8f,
                safetyNotice = "Do not use while doing other activities.",
                sortOrder = 5,
            ),
            SessionPreset(
                id = "power_warmup",
                name = "Power Warmup",
                description = "Short energizing ladder for pre-work momentum",
                defaultDurationSec = 9 * 60,
                visualPatternType = VisualPattern.FLASH,
                flashIntervalMs = 95,
                intensityPercent = 68,
                carrierFrequencyHz = 245f,
                binauralDifferenceHz = 14f,
                safetyNotice = "Use in a safe seated place only.",
                sortOrder = 6,
            ),
            SessionPreset(
                id = "body_scan",
                name = "Body Scan",
                description = "Balanced mid-tempo sweep with a centered finish",
                defaultDurationSec = 20 * 60,
                visualPatternType = VisualPattern.PULSE,
                flashIntervalMs = 210,
                intensityPercent = 50,
                carrierFrequencyHz = 190f,
                binauralDifferenceHz = 6.8f,
                safetyNotice = "Stop immediately for dizziness or discomfort.",
                sortOrder = 7,
            ),
            SessionPreset(
                id = "storm_to_still",
                name = "Storm to Still",
                description = "Starts active, then settles into deep quiet",
                defaultDurationSec = 24 * 60,
                visualPatternType = VisualPattern.FLASH,
                flashIntervalMs = 150,
                intensityPercent = 61,
                carrierFrequencyHz = 215f,
                binauralDifferenceHz = 9f,
                safetyNotice = "Use only in a safe resting environment.",
                sortOrder = 8,
            ),
        )
}
