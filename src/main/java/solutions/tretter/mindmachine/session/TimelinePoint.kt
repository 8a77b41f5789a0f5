/*
 * One curve point: a whole-second time tSec and its value01.
 */
package solutions.tretter.mindmachine.session

data class TimelinePoint(
    val tSec: Int,
    val value01: Float
)
