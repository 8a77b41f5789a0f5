/*
 * Whole-second range whose init rejects an end before the start, so durationSec is never negative.
 */
package solutions.tretter.mindmachine.session

/** Selection range in whole seconds. */
data class TimelineSelection(
    val startSec: Int,
    val endSec: Int
) {
    init {
        require(endSec >= startSec) { "endSec must be >= startSec" }
    }
    val durationSec: Int get() = endSec - startSec
}
