/*
 * Checks a session configuration against fixed ranges in order and returns the message for the
 * first check that fails, or null when all of them pass.
 */
package solutions.tretter.mindmachine.session

import solutions.tretter.mindmachine.domain.SessionConfig
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MIN

object SessionValidator {
    /**
     * Validates session configuration parameters.
     *
     * @param config The session configuration to validate
     * @return null if valid, otherwise an error message describing the validation failure
     */
    fun validate(config: SessionConfig): String? {
        // Bounds are inclusive, so both 60 and 3600 seconds pass.
        if (config.durationSec !in 60..3600) {
            return "Duration must be 1 minute to 60 minutes."
        }
        if (config.flashIntervalMs !in 50..2000) {
            return "Flash interval must be 0.05 to 2.00 seconds."
        }
        // NaN and infinite carrier values are rejected before the range test.
        if (!config.carrierFrequencyHz.isFinite() || config.carrierFrequencyHz !in CARRIER_HZ_MIN..CARRIER_HZ_MAX) {
            return "Carrier frequency must be between 200 and 1200 Hz."
        }
        // The range limits come from ParameterRanges, while the message text is written separately
        // from them.
        if (config.binauralDifferenceHz !in BINAURAL_HZ_MIN..BINAURAL_HZ_MAX) {
            return "Binaural difference must be between 0.5 and 20."
        }
        return null
    }
}
