/*
 * Helpers for the active session screen: whether controls show by default, and the
 * elapsed-progress fraction.
 */
package solutions.tretter.mindmachine.session

import solutions.tretter.mindmachine.domain.RuntimeState

/**
 * Controls show by default in every state except RUNNING and COUNTDOWN.
 */
fun shouldShowActiveControlsByDefault(runtimeState: RuntimeState): Boolean =
    runtimeState != RuntimeState.RUNNING && runtimeState != RuntimeState.COUNTDOWN

fun sessionProgressFraction(
    durationSec: Int,
    remainingSec: Int,
): Float {
    // A floor of 1 avoids dividing by zero: duration 0 with remaining 0 gives 1/1 = 1.0.
    val totalSeconds = durationSec.coerceAtLeast(1)
    // Clamped so remaining above the duration yields 0.0 and negative remaining yields 1.0.
    val elapsedSeconds = (totalSeconds - remainingSec).coerceIn(0, totalSeconds)
    return elapsedSeconds.toFloat() / totalSeconds.toFloat()
}
