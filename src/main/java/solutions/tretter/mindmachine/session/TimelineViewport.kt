/*
 * Maps between time and screen x for a window that starts at startSec and spans secondsPerScreen;
 * applyZoomPan returns a new copy rather than changing this one.
 */
package solutions.tretter.mindmachine.session

/** Viewport window, in floating seconds. */
data class TimelineViewport(
    val startSec: Float,
    val secondsPerScreen: Float
) {
    fun applyZoomPan(
        zoomChange: Float,
        panPx: Float,
        widthPx: Float,
        centroidPx: Float
    ): TimelineViewport {
        val currentSeconds = secondsPerScreen
        // A zoomChange above 1 shows fewer seconds, and the span is kept between 30 seconds and
        // one day.
        val nextSeconds = (currentSeconds / zoomChange).coerceIn(30f, 86400f)

        // Keep the time under the centroid fixed, then apply the pan in the new scale
        val secondsPerPx = currentSeconds / widthPx
        val anchorSeconds = startSec + centroidPx * secondsPerPx
        val nextSecondsPerPx = nextSeconds / widthPx
        // Example: width 1000, span 600, start 0, centroid 500, zoom 2 gives anchor 300, new span
        // 300 and new start 150. A positive panPx moves the start earlier.
        val startNext = anchorSeconds - centroidPx * nextSecondsPerPx + (-panPx) * nextSecondsPerPx
        return copy(startSec = startNext.coerceAtLeast(0f), secondsPerScreen = nextSeconds)
    }

    fun timeToX(tSec: Int, widthPx: Float): Float {
        val relative = (tSec - startSec) / secondsPerScreen
        return relative * widthPx
    }

    fun xToTimeSec(xPx: Float, widthPx: Float): Float {
        return startSec + (xPx / widthPx) * secondsPerScreen
    }
}
