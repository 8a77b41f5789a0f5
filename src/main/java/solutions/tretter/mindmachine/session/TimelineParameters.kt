/*
 * Maps each of the four editor curves to a parameter and converts between stored 0..1 curve values
 * and parameter values. parameterForCurve picks the parameter, ranges supplies its bounds, and
 * normalize and denormalize go through the logarithmic helpers, clamping input and output to those
 * bounds. Brightness alone has an extra off point: anything at or below zero maps to 0 in both
 * directions, outside its log range.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.exp
import kotlin.math.ln

object TimelineParameters {
    enum class ParameterId {
        BRIGHTNESS,          // Flash brightness (percent)
        BLINK_RATE,          // Hz
        CARRIER_FREQUENCY,   // Hz
        BINAURAL_BEAT        // Hz
    }

    /**
     * min must be positive because ln(min) is taken on the log path, and max > min keeps the
     * ln(max) - ln(min) divisor nonzero.
     */
    data class Range(val min: Float, val max: Float, val logScale: Boolean, val units: String) {
        init {
            require(min > 0f) { "min must be > 0 for log scaling math" }
            require(max > min) { "max must be > min" }
        }
    }

    // Default ranges and scaling
    val ranges: Map<ParameterId, Range> = mapOf(
        ParameterId.BRIGHTNESS to Range(min = 0.0001f, max = 1.0f, logScale = true, units = "%"),
        ParameterId.BLINK_RATE to Range(min = 0.1f, max = 30.0f, logScale = true, units = "Hz"),
        ParameterId.CARRIER_FREQUENCY to Range(min = 200f, max = 1200f, logScale = true, units = "Hz"),
        ParameterId.BINAURAL_BEAT to Range(min = 0.5f, max = 20.0f, logScale = true, units = "Hz")
    )

    fun parameterForCurve(curve: TimelineEditorState.ActiveCurve): ParameterId = when (curve) {
        TimelineEditorState.ActiveCurve.VISUAL_LEFT -> ParameterId.BRIGHTNESS
        TimelineEditorState.ActiveCurve.VISUAL_RIGHT -> ParameterId.BLINK_RATE
        TimelineEditorState.ActiveCurve.AUDIO_LEFT -> ParameterId.CARRIER_FREQUENCY
        TimelineEditorState.ActiveCurve.AUDIO_RIGHT -> ParameterId.BINAURAL_BEAT
    }

    // Normalized 0..1 -> parameter value
    fun denormalize(curve: TimelineEditorState.ActiveCurve, value01: Float): Float {
        val p = parameterForCurve(curve)
        val r = ranges.getValue(p)
        val t = value01.coerceIn(0f, 1f)
        // Brightness treats t=0 as "off"; every t above 0 uses the regular mapping.
        if (p == ParameterId.BRIGHTNESS && t <= 0f) return 0.0f
        // Example: BLINK_RATE at t = 0.5 gives exp(ln 0.1 + 0.5 * ln 300) = 0.1 * sqrt(300), about
        // 1.73 Hz.
        return if (r.logScale) logDenormalize(t, r.min, r.max) else lerp(r.min, r.max, t)
    }

    // Parameter value -> normalized 0..1
    fun normalize(curve: TimelineEditorState.ActiveCurve, value: Float): Float {
        val p = parameterForCurve(curve)
        val r = ranges.getValue(p)
        // Brightness: treat <=0 as a distinct "off" point at t=0.
        if (p == ParameterId.BRIGHTNESS && value <= 0f) return 0.0f
        val v = value.coerceIn(r.min, r.max)
        return if (r.logScale) logNormalize(v, r.min, r.max) else invLerp(r.min, r.max, v)
    }

    private fun invLerp(a: Float, b: Float, v: Float): Float = ((v - a) / (b - a)).coerceIn(0f, 1f)
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Gives the position of ln(v) between ln(min) and ln(max); for example, 3 Hz on BLINK_RATE
     * gives ln 30 / ln 300, about 0.60.
     */
    private fun logNormalize(v: Float, min: Float, max: Float): Float {
        val lmin = ln(min)
        val lmax = ln(max)
        return ((ln(v) - lmin) / (lmax - lmin)).coerceIn(0f, 1f)
    }

    private fun logDenormalize(t: Float, min: Float, max: Float): Float {
        val lmin = ln(min)
        val lmax = ln(max)
        val logged = lmin + t * (lmax - lmin)
        // The clamp keeps the result inside min..max even when float rounding in exp, or a t
        // outside 0..1, would step past it.
        return exp(logged).coerceIn(min, max)
    }

    /**
     * Uses the brightness minimum with a fixed max of 1.0 and truncates to a whole percent; for
     * example, t = 0.9 gives 0.0001^0.1, about 0.398, so 39. A small t above 0 can still return 0,
     * because values under 1 percent truncate to 0.
     */
    fun brightnessPercentFromNormalized(value01: Float): Int {
        val t = value01.coerceIn(0f, 1f)
        if (t <= 0f) return 0
        val v = logDenormalize(t, ranges.getValue(ParameterId.BRIGHTNESS).min, 1.0f)
        return (v * 100f).toInt().coerceIn(0, 100)
    }
}
