/*
 * Turns a session preset into an editable set of parameters and back into a SessionConfig.
 * createForPreset seeds three parameters from the preset, updateParameterValue replaces one value
 * by id, and toSessionConfig reads the values back by id. The model is immutable, so each edit
 * returns a new model that callers must keep in place of the old one.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.roundToInt
import solutions.tretter.mindmachine.domain.SessionConfig
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.domain.SessionPreset

data class TimelineModel(
    val preset: SessionPreset,
    val durationSeconds: Int,
    val parameters: List<Parameter>
) {
    /**
     * Both defaultValue and value start from the same preset field, and edits only ever change
     * value.
     */
    data class Parameter(
        val id: String,
        val name: String,
        val description: String,
        val min: Float,
        val max: Float,
        val defaultValue: Float,
        val value: Float,
        val units: String = ""
    )

    companion object {
        /**
         * durationSeconds is not a parameter; it passes through unchanged to
         * SessionConfig.durationSec.
         */
        fun createForPreset(preset: SessionPreset, durationSeconds: Int): TimelineModel {
            // The flash interval is stored in seconds rather than milliseconds, so a preset with
            // 250 ms becomes 0.25f here.
            val parameters = listOf(
                Parameter(
                    id = "flash_interval",
                    name = "Flash Interval",
                    description = "Time between flashes in the visual pattern",
                    min = 0.05f,
                    max = 2.0f,
                    defaultValue = preset.flashIntervalMs / 1000f,
                    value = preset.flashIntervalMs / 1000f,
                    units = "s"
                ),
                Parameter(
                    id = "carrier_frequency",
                    name = "Carrier Frequency",
                    description = "Base audio frequency for binaural beats",
                    min = 80f,
                    max = 400f,
                    defaultValue = preset.carrierFrequencyHz,
                    value = preset.carrierFrequencyHz,
                    units = "Hz"
                ),
                Parameter(
                    id = "binaural_difference",
                    name = "Binaural Difference",
                    description = "Frequency difference between left/right audio channels",
                    min = 0.5f,
                    max = 20f,
                    defaultValue = preset.binauralDifferenceHz,
                    value = preset.binauralDifferenceHz,
                    units = "Hz"
                )
            )
            
            return TimelineModel(
                preset = preset,
                durationSeconds = durationSeconds,
                parameters = parameters
            )
        }
    }

    /**
     * An id that matches nothing yields a model with equal parameters, and if ids were repeated
     * every match would get newValue.
     */
    fun updateParameterValue(id: String, newValue: Float): TimelineModel {
        val updatedParameters = parameters.map { param ->
            if (param.id == id) param.copy(value = newValue) else param
        }
        return copy(parameters = updatedParameters)
    }

    /**
     * The mode comes from the caller; every other value comes from the parameters or the preset.
     */
    fun toSessionConfig(mode: SessionMode): SessionConfig {
        // Each lookup falls back to the preset's own value when its id is absent, and the interval
        // goes back to milliseconds with rounding, for example 0.0333 s times 1000 is 33.3, which
        // becomes 33.
        val flashInterval = parameters.find { it.id == "flash_interval" }?.value ?: (preset.flashIntervalMs / 1000f)
        val carrier = parameters.find { it.id == "carrier_frequency" }?.value ?: preset.carrierFrequencyHz
        val binaural = parameters.find { it.id == "binaural_difference" }?.value ?: preset.binauralDifferenceHz
        
        // Only the three edited parameters differ from the preset. monochromeFlashMode is always false
        // here.
        return SessionConfig(
            presetId = preset.id,
            durationSec = durationSeconds,
            mode = mode,
            visualPatternType = preset.visualPatternType,
            flashIntervalMs = (flashInterval * 1000).roundToInt(),
            flashSequence = preset.flashSequence,
            monochromeFlashMode = false,
            intensityPercent = preset.intensityPercent,
            carrierFrequencyHz = carrier,
            binauralDifferenceHz = binaural
        )
    }
}
