package solutions.tretter.mindmachine.session

const val SAFETY_VERSION = 1

/**
 * Covers everything but the name, so edits to duration, granularity, sequence or any curve points
 * change it.
 */
private fun timelineProgramSignature(timeline: TimelineEditorState): TimelineProgramSignature = TimelineProgramSignature(
    timeline.durationSec,
    timeline.curveGranularitySec,
    timeline.flashSequence,
    timeline.visualLeft.points,
    timeline.visualRight.points,
    timeline.audioLeft.points,
    timeline.audioRight.points
)

/**
 * Names compare trimmed, so spaces added at either end don't count as a change.
 */
private fun isDirty(
    name: String,
    timeline: TimelineEditorState,
    savedName: String,
    savedTimelineSignature: TimelineProgramSignature
): Boolean = timelineProgramSignature(timeline) != savedTimelineSignature ||
    name.trim() != savedName.trim()
