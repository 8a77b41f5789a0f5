/*
 * Maps a 0..1 position to a value on a logarithmic scale and back, so equal steps give equal
 * ratios. For example, 0.5 between 200 and 1200 gives about 490. Both bounds must be positive.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.exp
import kotlin.math.ln

object ParameterMapping {
    fun logMap01(value01: Float, min: Float, max: Float): Float {
        val c = value01.coerceIn(0f, 1f)
        val logMin = ln(min)
        val logMax = ln(max)
        return exp(logMin + (logMax - logMin) * c)
    }

    fun invLog01(value: Float, min: Float, max: Float): Float {
        val c = value.coerceIn(min, max)
        val logMin = ln(min)
        val logMax = ln(max)
        return ((ln(c) - logMin) / (logMax - logMin)).coerceIn(0f, 1f)
    }
}
