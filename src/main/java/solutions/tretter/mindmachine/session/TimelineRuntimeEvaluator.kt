package solutions.tretter.mindmachine.session

import kotlin.math.roundToInt

object TimelineRuntimeEvaluator {
    fun evaluate(state: TimelineEditorState, tSec: Float): RuntimeParams {
        val vL = state.visualLeft.valueAt(tSec)
        val vR = state.visualRight.valueAt(tSec)
        val aL = state.audioLeft.valueAt(tSec)
        val aB = state.audioRight.valueAt(tSec)

        // Map normalized curve values to runtime parameter space
        val fL = ParameterMapping.logMap01(vL, 50f, 2000f).roundToInt()
        val fR = ParameterMapping.logMap01(vR, 50f, 2000f).roundToInt()
        val carrier = ParameterMapping.logMap01(aL, 200f, 1200f)
        val beat = ParameterMapping.logMap01(aB, 0.5f, 20f)

        // The clamps keep outputs within bounds whatever logMap01 returns.
        return RuntimeParams(
            fL.coerceIn(50, 2000),
            fR.coerceIn(50, 2000),
            carrier.coerceIn(200f, 1200f),
            beat.coerceIn(0.5f, 20f)
        )
    }
}
