package solutions.tretter.mindmachine.session

import kotlin.math.roundToInt

private const val MILLIS_PER_SECOND = 1_000f

/** Converts a flash interval given in seconds to milliseconds. */
fun flashIntervalSecondsToMs(seconds: Float): Int = (seconds * MILLIS_PER_SECOND).roundToInt()

/**
 * Inverse of flashIntervalSecondsToMs, e.g. 1500 ms gives 1.5 s.
 */
fun flashIntervalMsToSeconds(ms: Int): Float = ms / MILLIS_PER_SECOND
