/*
 * The function runs one touch gesture per pass of an endless loop. On the first down it copies the
 * viewport, selection and both curves into locals and decides whether the touch grabs a curve
 * point, a selection handle or nothing. It then handles move events until every pointer lifts.
 * Each edit updates the local copy first and then goes out through the matching callback state, so
 * later deltas build on the newest values. The caller's draggingCurveId, draggingPointIndex and
 * dragMode states describe the gesture while it runs and are reset when it ends.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pointer gesture handling for the timeline graph: dragging curve points, dragging the selection
 * handles, single-finger panning and two-finger zoom/pan.
 */
suspend fun AwaitPointerEventScope.timelineGraphPointerInput(
    leftId: TimelineEditorState.ActiveCurve,
    rightId: TimelineEditorState.ActiveCurve,
    currentViewport: State<TimelineViewport>,
    currentSelection: State<TimelineSelection>,
    currentCurveLeft: State<TimelineCurve>,
    currentCurveRight: State<TimelineCurve>,
    draggingCurveId: MutableState<TimelineEditorState.ActiveCurve?>,
    draggingPointIndex: MutableState<Int?>,
    dragMode: MutableState<HandleDrag>,
    currentOnTapSideSelect: State<(Side) -> Unit>,
    currentOnViewportChanged: State<(TimelineViewport) -> Unit>,
    currentOnSelectionChanged: State<(TimelineSelection) -> Unit>,
    currentOnUpdateCurve: State<(TimelineEditorState.ActiveCurve, TimelineCurve) -> Unit>,
    onCurveEditedHaptic: () -> Boolean,
) {
    while (true) {
        // requireUnconsumed = false starts a gesture even when another handler already consumed
        // the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // These snapshots are read once per gesture and then kept up to date locally, because the
        // incoming state may lag behind the edits made during the drag.
        var localViewport = currentViewport.value
        var localSelection = currentSelection.value
        var localCurveLeft = currentCurveLeft.value
        var localCurveRight = currentCurveRight.value
        // Width and height are fixed for the whole gesture and feed every time/x and value/y
        // conversion below.
        val w = size.width.toFloat()
        val hpx = size.height.toFloat()
        var activePointerId: PointerId = down.id
        var lastPanPosition = down.position
        var guardTwoFinger = false
        var changed = false
        // The slop is measured on x only, so a handle can be grabbed at any height within 32 px of
        // its cursor line.
        val zoomHandleHitSlopPx = 32f
        // Both cursor positions come from the viewport at touch-down and are used only to pick the
        // handle.
        val startCursorX = localViewport.timeToX(localSelection.startSec, w)
        val endCursorX = localViewport.timeToX(localSelection.endSec, w)

        // Capture the curve point(s) under the initial touch.
        val hitCandidates = mutableListOf<Triple<TimelineEditorState.ActiveCurve, Int, Float>>()
        val leftHit = localCurveLeft.hitTestPoint(down.position, localViewport, w, hpx)
        if (leftHit != null) {
            val point = localCurveLeft.points[leftHit]
            val pointX = localViewport.timeToX(point.tSec, w)
            val pointY = valueToY(point.value01, hpx)
            val dx = down.position.x - pointX
            val dy = down.position.y - pointY
            // Only squared distances are compared, so no square root is needed. For example, dx =
            // 3 and dy = 4 give 25.
            hitCandidates += Triple(leftId, leftHit, dx * dx + dy * dy)
        }
        val rightHit = localCurveRight.hitTestPoint(down.position, localViewport, w, hpx)
        if (rightHit != null) {
            val point = localCurveRight.points[rightHit]
            val pointX = localViewport.timeToX(point.tSec, w)
            val pointY = valueToY(point.value01, hpx)
            val dx = down.position.x - pointX
            val dy = down.position.y - pointY
            hitCandidates += Triple(rightId, rightHit, dx * dx + dy * dy)
        }
        // Pick the curve with the closer point to the touch.
        val hit = hitCandidates.minByOrNull { it.third }
        if (hit != null) {
            draggingCurveId.value = hit.first
            draggingPointIndex.value = hit.second
            dragMode.value = HandleDrag.NONE
            // A point hit selects its curve's side at once, and the tap fallback at the end is
            // then skipped.
            currentOnTapSideSelect.value(if (hit.first == leftId) Side.LEFT else Side.RIGHT)
        } else {
            draggingPointIndex.value = null
            draggingCurveId.value = null
            dragMode.value = when {
                // START is checked first. With the start cursor at 100, the end cursor at 120 and
                // a touch at 110, both are within slop and START is chosen.
                abs(down.position.x - startCursorX) <= zoomHandleHitSlopPx -> HandleDrag.START
                abs(down.position.x - endCursorX) <= zoomHandleHitSlopPx -> HandleDrag.END
                else -> HandleDrag.NONE
            }
        }

        while (true) {
            // The Initial pass delivers events to this handler before child handlers see them, so
            // its consumption takes effect first.
            val pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = pointerEvent.changes.filter { it.pressed }
            // The gesture ends only when no pointer in the event is still pressed.
            if (pressed.isEmpty()) break

            if (pressed.size >= 2) {
                // Two fingers means viewport navigation, even if the pinch center is inside a
                // curve. Do not mix point dragging with zoom/pan.
                draggingPointIndex.value = null
                draggingCurveId.value = null
                dragMode.value = HandleDrag.NONE
                // The flag stays set for as long as two or more fingers are down, which routes
                // events to the pinch branch.
                guardTwoFinger = true
            } else if (pressed.size == 1 && guardTwoFinger) {
                // Resume single-touch panning from the remaining finger after a pinch, without
                // treating the jump from centroid position to finger position as a drag delta.
                lastPanPosition = pressed.first().position
                guardTwoFinger = false
            }

            if (!guardTwoFinger) {
                // The tracked finger is followed by id. If it lifts, the first still-pressed
                // finger takes over.
                val change = pressed.firstOrNull { it.id == activePointerId } ?: run {
                    val first = pressed.first()
                    activePointerId = first.id
                    first
                }
                val dragDelta = change.position - lastPanPosition
                lastPanPosition = change.position
                // A delta counts as movement once its squared length passes 0.5 px², which is
                // about 0.71 px. Anything less still counts as a tap.
                if (dragDelta.getDistanceSquared() > 0.5f) changed = true

                val pointIdx = draggingPointIndex.value
                val activeCurve = draggingCurveId.value
                if (pointIdx != null && activeCurve != null) {
                    val origin = if (activeCurve == leftId) localCurveLeft else localCurveRight
                    // Only the finger's y is used, so a dragged point never changes time.
                    val targetValue = constrainYForCurve(change.position.y, hpx, activeCurve)
                    val edited = origin.movePointVertical(
                        index = pointIdx,
                        newY = targetValue,
                        heightPx = hpx,
                    )
                    // The local copy is replaced before the callback runs, so the next move event
                    // edits this result and not the snapshot.
                    if (activeCurve == leftId) localCurveLeft = edited else localCurveRight = edited
                    currentOnUpdateCurve.value(activeCurve, edited)
                    // The haptic callback's Boolean result is ignored.
                    onCurveEditedHaptic()
                    // Mark the change as consumed to prevent multiple handlers from processing
                    change.consume()
                } else {
                    // The position becomes whole seconds: toInt truncates toward zero, and
                    // coerceAtLeast(0) keeps the value from being negative.
                    val targetTimeSec = localViewport.xToTimeSec(change.position.x, w)
                        .toInt()
                        .coerceAtLeast(0)
                    when (dragMode.value) {
                        HandleDrag.START -> {
                            // The start stays at least 60 s before the end. With end = 300 and a
                            // target of 280, start becomes 240.
                            localSelection = TimelineSelection(
                                startSec = min(targetTimeSec, localSelection.endSec - 60),
                                endSec = localSelection.endSec,
                            )
                            currentOnSelectionChanged.value(localSelection)
                            change.consume()
                        }
                        HandleDrag.END -> {
                            // The end stays at least 60 s after the start. With start = 100 and a
                            // target of 120, end becomes 160.
                            localSelection = TimelineSelection(
                                startSec = localSelection.startSec,
                                endSec = max(targetTimeSec, localSelection.startSec + 60),
                            )
                            currentOnSelectionChanged.value(localSelection)
                            change.consume()
                        }
                        HandleDrag.NONE -> {
                            if (dragDelta.x != 0f) {
                                // A one-finger pan keeps the zoom at 1 and anchors on mid-width.
                                // Vertical finger motion is not passed on.
                                localViewport = localViewport.applyZoomPan(
                                    zoomChange = 1f,
                                    panPx = dragDelta.x,
                                    widthPx = w,
                                    centroidPx = w / 2f,
                                )
                                currentOnViewportChanged.value(localViewport)
                                change.consume()
                            }
                        }
                    }
                }
            } else {
                // Zoom, pan and centroid are taken across all changes in the event, so the pinch
                // centre sets the zoom anchor.
                val zoomChange = pointerEvent.calculateZoom()
                val panChange = pointerEvent.calculatePan()
                val centroid = pointerEvent.calculateCentroid(useCurrent = true)
                if (zoomChange != 1f || panChange.x != 0f || panChange.y != 0f) {
                    localViewport = localViewport.applyZoomPan(
                        zoomChange = zoomChange,
                        panPx = panChange.x,
                        widthPx = w,
                        centroidPx = centroid.x,
                    )
                    currentOnViewportChanged.value(localViewport)
                    // Any zoom or pan, including purely vertical pan, marks the gesture as moved
                    // and so stops it from ending as a tap.
                    changed = true
                }
                // Every change is consumed in pinch mode, whether or not it moved the viewport.
                pointerEvent.changes.forEach { it.consume() }
            }
        }

        // A tap is a gesture with no counted movement that did not end while in pinch mode. A tap
        // on a point keeps the side of its curve; otherwise the side is chosen by which half of
        // the width was touched.
        if (!changed && !guardTwoFinger && hit == null) {
            // The tap side comes from the live width and the position of the first down.
            val half = size.width / 2f
            currentOnTapSideSelect.value(
                if (down.position.x < half) Side.LEFT else Side.RIGHT
            )
        }
        // These resets run after every gesture, whatever mode it was in, so the next touch-down
        // starts with no drag state.
        draggingPointIndex.value = null
        draggingCurveId.value = null
        dragMode.value = HandleDrag.NONE
    }
}
