/*
 * Represents a timeline as points at integer second times with values in 0..1, read back by linear
 * interpolation in valueAt. Resampling rebuilds the points at a fixed step from the current curve,
 * which keeps its shape, and each change returns a new copy.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.ui.geometry.Offset

data class TimelineCurve(val points: List<TimelinePoint>) {

    fun valueAt(tSec: Float): Float {
        // Points are sorted on every call, so callers may keep them in any order.
        val sorted = points.sortedBy { it.tSec }
        // An empty curve reads as the midpoint 0.5.
        if (sorted.isEmpty()) return 0.5f
        if (sorted.size == 1) return sorted.first().value01

        val clamped = tSec.coerceAtLeast(0f)
        if (clamped <= sorted.first().tSec) return sorted.first().value01
        if (clamped >= sorted.last().tSec) return sorted.last().value01

        // Example: points (0, 0.2) and (60, 0.8) at t=15 give upperIndex 1, fraction 0.25 and a
        // value of 0.35.
        val upperIndex = sorted.indexOfFirst { it.tSec >= clamped }.coerceAtLeast(1)
        val lower = sorted[upperIndex - 1]
        val upper = sorted[upperIndex]
        // The minimum span avoids division by zero when two points share a time.
        val span = (upper.tSec - lower.tSec).toFloat().coerceAtLeast(0.001f)
        val fraction = ((clamped - lower.tSec) / span).coerceIn(0f, 1f)
        return (lower.value01 + (upper.value01 - lower.value01) * fraction).coerceIn(0f, 1f)
    }

    fun ensureTimelinePoints(
        durationSec: Int,
        granularitySec: Int
    ): TimelineCurve {
        val normalizedDuration = TimelineEditorState.snapDuration(durationSec)
        val normalizedGranularity = TimelineEditorState.normalizeGranularitySec(granularitySec, normalizedDuration)
        // Samples from 0 to the normalized duration inclusive, so a duration of 600 with step 60
        // yields 11 points, and times past the old end take the last value.
        val nextPoints = (0..normalizedDuration step normalizedGranularity).map { sec ->
            TimelinePoint(tSec = sec, value01 = valueAt(sec.toFloat()))
        }
        return copy(points = nextPoints)
    }

    fun trimTo(newDurationSec: Int, granularitySec: Int): TimelineCurve =
        ensureTimelinePoints(newDurationSec, granularitySec)

    fun movePointVertical(index: Int, newY: Float, heightPx: Float): TimelineCurve {
        if (index !in points.indices) return this
        // The top of the area maps to 1 and the bottom to 0, so newY 50 in a 200px area gives
        // 0.75.
        val nextValue = (1f - newY / heightPx).coerceIn(0f, 1f)
        val nextPoints = points.toMutableList()
        nextPoints[index] = nextPoints[index].copy(value01 = nextValue)
        return copy(points = nextPoints)
    }

    fun movePointVerticalWithPropagation(index: Int, newY: Float, heightPx: Float): TimelineCurve {
        if (index !in points.indices) return this
        val nextValue = (1f - newY / heightPx).coerceIn(0f, 1f)
        val nextPoints = points.toMutableList()
        // Every point after index in list order also gets the new value.
        for (i in index until nextPoints.size) {
            nextPoints[i] = nextPoints[i].copy(value01 = nextValue)
        }
        return copy(points = nextPoints)
    }

    fun hitTestPoint(
        offset: Offset,
        viewport: TimelineViewport,
        widthPx: Float,
        heightPx: Float
    ): Int? {
        val candidates = points.mapIndexedNotNull { index, point ->
            val x = viewport.timeToX(point.tSec, widthPx)
            // Points more than 36px beyond either edge are skipped before the distance test.
            if (x < -36f || x > widthPx + 36f) return@mapIndexedNotNull null
            val y = (1f - point.value01) * heightPx
            val dx = offset.x - x
            val dy = offset.y - y
            val distanceSquared = dx * dx + dy * dy
            if (distanceSquared <= 36f * 36f) index to distanceSquared else null
        }
        // The nearest point within a 36px radius wins, and if no point is in range the result is
        // null.
        return candidates.minByOrNull { it.second }?.first
    }

    fun extendTo(newDurationSec: Int, granularitySec: Int): TimelineCurve =
        ensureTimelinePoints(newDurationSec, granularitySec)

    companion object {
        fun constant(value01: Float, durationSec: Int, granularitySec: Int = TIMELINE_DEFAULT_GRANULARITY_SEC): TimelineCurve {
            val clamped = value01.coerceIn(0f, 1f)
            val normalizedGranularity = TimelineEditorState.normalizeGranularitySec(granularitySec, durationSec)
            val points = (0..durationSec step normalizedGranularity).map { sec ->
                TimelinePoint(tSec = sec, value01 = clamped)
            }
            return TimelineCurve(points)
        }
    }
}
