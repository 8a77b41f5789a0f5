/*
 * Samples the four editor curves at one time and turns their values into a RuntimeParams. Each
 * value is passed to ParameterMapping.logMap01 with its ParameterRanges bounds, then clamped again
 * before construction, so the result stays within fixed limits whatever the mapping returns.
 */
package solutions.tretter.mindmachine.session

import kotlin.math.roundToInt
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.BLANK_INTERVAL_MS_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BLANK_INTERVAL_MS_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MIN

object TimelineRuntimeEvaluator {
    fun evaluate(state: TimelineEditorState, tSec: Float): RuntimeParams {
        val vL = state.visualLeft.valueAt(tSec)
        val vR = state.visualRight.valueAt(tSec)
        val aL = state.audioLeft.valueAt(tSec)
        val aB = state.audioRight.valueAt(tSec)

        // Map normalized curve values to runtime parameter space
        val fL = ParameterMapping.logMap01(vL, FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX).roundToInt()
        val fR = ParameterMapping.logMap01(vR, BLANK_INTERVAL_MS_MIN, BLANK_INTERVAL_MS_MAX).roundToInt()
        val carrier = ParameterMapping.logMap01(aL, CARRIER_HZ_MIN, CARRIER_HZ_MAX)
        val beat = ParameterMapping.logMap01(aB, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)

        // Both intervals are held to 50..2000 ms independently of the FLASH and BLANK bounds used
        // above, so the tighter of the two limits wins.
        return RuntimeParams(
            fL.coerceIn(50, 2000),
            fR.coerceIn(50, 2000),
            carrier.coerceIn(CARRIER_HZ_MIN, CARRIER_HZ_MAX),
            beat.coerceIn(BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)
        )
    }
}
