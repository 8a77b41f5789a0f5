/*
 * Bundles a program's duration, granularity, flash rows and four point lists; the generated equals
 * compares every field, lists element by element.
 */
package solutions.tretter.mindmachine.session

data class TimelineProgramSignature(
    val durationSec: Int,
    val curveGranularitySec: Int,
    val flashSequence: List<FlashSequenceRow>,
    val visualLeft: List<TimelinePoint>,
    val visualRight: List<TimelinePoint>,
    val audioLeft: List<TimelinePoint>,
    val audioRight: List<TimelinePoint>
)
