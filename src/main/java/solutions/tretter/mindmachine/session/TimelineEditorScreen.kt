/*
 * Shows a full-screen, immersive editor with two graphs, visual and audio. Each graph plots a left
 * and a right curve of 0..1 values over seconds, and lets the user pick the active curve, drag
 * dots vertically, move a selection range, zoom and pan. TimelineEditorScreen hides the system
 * bars, TimelineEditorRoot turns taps into a brief reveal of them, and TimelineEditorContent owns
 * the one TimelineEditorState that both graphs read and update through callbacks. Each
 * TimelineGraph runs one long-lived pointer loop that reads the latest values through
 * rememberUpdatedState holders and reports every edit upward. Drawing and hit testing share
 * valueToY and the viewport's timeToX, so a dot is grabbed where it is drawn.
 */
package solutions.tretter.mindmachine.session

import android.app.Activity
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import kotlin.math.absoluteValue
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.FLASH_INTERVAL_MS_MIN

/**
 * The system Back gesture goes to onBack, the window stays immersive for as long as this
 * composable is in the composition, and taps are counted in revealSystemBars to drive the short
 * bar reveal in TimelineEditorRoot.
 */
@Composable
fun TimelineEditorScreen(
    vm: MainViewModel,
    onBack: () -> Unit
) {
    // BackHandler intercepts system back while this composable is composed, so back calls onBack
    // instead of the default activity handling.
    BackHandler { onBack() }

    val context = LocalContext.current
    // The as? cast yields null when the context is not an Activity; every window call below is
    // then skipped, and the editor runs without immersive mode.
    val activity = context as? Activity

    // Immersive mode: hide the system bars while the editor is shown, and restore them when it
    // leaves
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect runs once when the editor enters composition. It lets content
        // draw behind the system bars, hides both status and navigation bars, and lets them
        // reappear briefly on a swipe.
        activity?.let {
            val window = it.window
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val wic = WindowInsetsControllerCompat(window, window.decorView)
            wic.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            wic.hide(WindowInsetsCompat.Type.systemBars())
        }
        // onDispose undoes both steps when the editor leaves composition, so the rest of the app
        // gets its bars and insets back. A fresh controller is built here because the one above is
        // local to its let block.
        onDispose {
            activity?.let {
                WindowCompat.setDecorFitsSystemWindows(it.window, true)
                WindowInsetsControllerCompat(it.window, it.window.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Bumped on tap to show the system bars briefly and auto-hide them after a delay
    var revealSystemBars by remember { mutableIntStateOf(0) }
    // Each tap increments the counter, and the new value is a new key for the LaunchedEffect in
    // TimelineEditorRoot; that is how a repeated tap restarts the reveal timer.
    TimelineEditorRoot(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        onRevealSystemBars = { revealSystemBars++ },
        revealSignal = revealSystemBars
    ) {
        TimelineEditorContent(onBack)
    }
}

/**
 * Wraps the content in a full-size Box that reports taps through onRevealSystemBars and reacts to
 * revealSignal by showing the system bars for 2.5 s. The counter is kept by the caller and passed
 * in as a plain value so the effect can key on it.
 */
@Composable
private fun TimelineEditorRoot(
    modifier: Modifier,
    onRevealSystemBars: () -> Unit,
    revealSignal: Int,
    content: @Composable () -> Unit
){
    // Immersive toggling: on reveal, show system bars and auto-hide after delay
    val context = LocalContext.current
    val activity = context as? Activity
    val window = activity?.window
    // The controller is cached per window so recompositions reuse it; with no window it is null
    // and the effect below returns early.
    val wic = remember(window) {
        window?.let { WindowInsetsControllerCompat(it, it.decorView) }
    }

    // Keyed on revealSignal, so each new value cancels the running effect, including a pending
    // delay, and starts again. With taps 1 s apart the bars hide 2.5 s after the last tap, not the
    // first.
    LaunchedEffect(revealSignal) {
        if (window == null) return@LaunchedEffect
        val controller = wic ?: return@LaunchedEffect

        // The counter starts at 0, so the launch at first composition does nothing and the bars
        // stay hidden until the first tap.
        if (revealSignal == 0) return@LaunchedEffect

        controller.show(WindowInsetsCompat.Type.systemBars())

        // If the composable leaves composition during the delay, the coroutine is cancelled and
        // hide is never called; the onDispose in TimelineEditorScreen then decides the final bar
        // state.
        delay(2500)
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    Box(
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures(
                onTap = {
                    // User requested to peek at system bars
                    onRevealSystemBars()
                }
            )
        },
        contentAlignment = Alignment.TopStart
    ) { content() }
}
/**
 * Holds all editor state for the screen in a remembered TimelineEditorState that starts from
 * TimelineEditorState.default(). Because remember is used rather than rememberSaveable, edits last
 * only as long as this composition, and an activity recreated after a configuration change starts
 * again from the default.
 */
@Composable
private fun TimelineEditorContent(
    onBack: () -> Unit
) {
    var editorState by remember {
        mutableStateOf(
            TimelineEditorState.default()
        )
    }

    // Both graphs get the same viewport, selection, activeCurve and playhead. Zooming, panning or
    // moving the range in one graph therefore moves the other too, and picking a curve in one
    // graph leaves both curves of the other inactive, since activeCurve holds a single id. Every
    // selection change passes through clampSelection before it is stored, and curve edits are
    // written back with withCurve under the id of the edited curve.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Minute-based timeline editor",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "Every minute has a control dot. Tap left/right to choose a curve, drag dots up or down, pinch to zoom, and drag empty space to pan.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall
        )

        // First graph: Visual (left: Flash Interval (ms), right: Blank Interval (ms))
        TimelineGraph(
            title = "Visual",
            leftLabel = "Flash Interval",
            rightLabel = "Blank Interval",
            curveLeft = editorState.visualLeft,
            curveRight = editorState.visualRight,
            activeCurve = editorState.activeCurve,
            viewport = editorState.viewport,
            selection = editorState.selection,
            playheadSec = editorState.playheadSec,
            onViewportChanged = { vp -> editorState = editorState.copy(viewport = vp) },
            onSelectionChanged = { sel -> editorState = editorState.copy(selection = sel).clampSelection() },
            onUpdateCurve = { id, curve -> editorState = editorState.withCurve(id, curve) },
            onTapSideSelect = { side ->
                editorState = editorState.copy(
                    activeCurve = if (side == Side.LEFT)
                        TimelineEditorState.ActiveCurve.VISUAL_LEFT
                    else
                        TimelineEditorState.ActiveCurve.VISUAL_RIGHT
                )
            }
        )

        // Second graph: Audio (left: Carrier Frequency (Hz), right: Binaural Frequency (Hz))
        TimelineGraph(
            title = "Audio",
            leftLabel = "Carrier Frequency",
            rightLabel = "Binaural Frequency",
            curveLeft = editorState.audioLeft,
            curveRight = editorState.audioRight,
            activeCurve = editorState.activeCurve,
            viewport = editorState.viewport,
            selection = editorState.selection,
            playheadSec = editorState.playheadSec,
            onViewportChanged = { vp -> editorState = editorState.copy(viewport = vp) },
            onSelectionChanged = { sel -> editorState = editorState.copy(selection = sel).clampSelection() },
            onUpdateCurve = { id, curve -> editorState = editorState.withCurve(id, curve) },
            onTapSideSelect = { side ->
                editorState = editorState.copy(
                    activeCurve = if (side == Side.LEFT)
                        TimelineEditorState.ActiveCurve.AUDIO_LEFT
                    else
                        TimelineEditorState.ActiveCurve.AUDIO_RIGHT
                )
            }
        )

        Text(
            text = "Back to return.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f)
        )
    }
}


/**
 * Draws one graph and turns touches into edits. Apart from the transient drag target it keeps no
 * editor state of its own: each zoom, pan, range, dot or side change is sent through a callback
 * and shows only once the caller passes the new values back in.
 */
@Composable
fun TimelineGraph(
    title: String,
    leftLabel: String,
    rightLabel: String,
    curveLeft: TimelineCurve,
    curveRight: TimelineCurve,
    activeCurve: TimelineEditorState.ActiveCurve,
    viewport: TimelineViewport,
    selection: TimelineSelection,
    playheadSec: Float,
    onViewportChanged: (TimelineViewport) -> Unit,
    onSelectionChanged: (TimelineSelection) -> Unit,
    onUpdateCurve: (TimelineEditorState.ActiveCurve, TimelineCurve) -> Unit,
    onTapSideSelect: (Side) -> Unit
) {
    // The title compared with "Visual" decides which pair of curve ids this graph owns; any other
    // title is handled as the audio graph, and the same test picks the Y-axis ranges below.
    val isVisual = title == "Visual"
    val leftId = if (isVisual) TimelineEditorState.ActiveCurve.VISUAL_LEFT else TimelineEditorState.ActiveCurve.AUDIO_LEFT
    val rightId = if (isVisual) TimelineEditorState.ActiveCurve.VISUAL_RIGHT else TimelineEditorState.ActiveCurve.AUDIO_RIGHT
    // At most one of these is true; both are false when the active curve belongs to the other
    // graph, and then both curves here draw dimmed.
    val leftActive = (activeCurve == leftId)
    val rightActive = (activeCurve == rightId)

    val graphModifier = Modifier
        .fillMaxWidth()
        .height(260.dp)
        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
        .padding(10.dp)

    // Stable references to latest state for gesture handling
    val viewportState = rememberUpdatedState(viewport)
    // pointerInput(Unit) below starts its gesture coroutine once and never restarts it, so it
    // reads these State holders rather than the parameters; a direct read of viewport or the
    // curves inside it would keep the values from the first composition.
    val selectionState = rememberUpdatedState(selection)
    val curveLeftState = rememberUpdatedState(curveLeft)
    val curveRightState = rememberUpdatedState(curveRight)
    val onTapSideSelectState = rememberUpdatedState(onTapSideSelect)
    val onViewportChangedState = rememberUpdatedState(onViewportChanged)
    val onUpdateCurveState = rememberUpdatedState(onUpdateCurve)
    val onSelectionChangedState = rememberUpdatedState(onSelectionChanged)

    val ctx = LocalContext.current
    // Plays a keyboard-tap haptic through the activity's decor view. It returns
    // performHapticFeedback's result, or null without an activity, and runs on every Move event
    // that edits a dot.
    val onCurveEditedHaptic: () -> Boolean? = {
        val act = ctx as? Activity
        act?.window?.decorView?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    // Drag state for precise curve editing and selection handles
    val dragState = remember { mutableStateOf(HandleDrag.NONE) }
    // A drag targets either a selection handle (dragState START or END, no index) or a dot (index
    // and curve id set, dragState NONE). Press sets one of these, Move acts on it, and Release
    // clears all three. Being remembered, they persist across iterations of the gesture loop and
    // across recompositions.
    val draggingIndexState = remember { mutableStateOf<Int?>(null) }
    val draggingCurveIdState = remember { mutableStateOf<TimelineEditorState.ActiveCurve?>(null) }

    // Colors tied to selected curve side, with graded opacity (non-selected = 65% opacity)
    val flashBase = when (leftId) {
        TimelineEditorState.ActiveCurve.VISUAL_LEFT -> TimelineCurveColors.Flash
        TimelineEditorState.ActiveCurve.AUDIO_LEFT -> TimelineCurveColors.Carrier
        else -> Color.White
    }
    val blankBase = when (rightId) {
        TimelineEditorState.ActiveCurve.VISUAL_RIGHT -> TimelineCurveColors.Blank
        TimelineEditorState.ActiveCurve.AUDIO_RIGHT -> TimelineCurveColors.Binaural
        else -> Color.White
    }
    // The label colors drop to 0.65 alpha for the inactive side. The canvas gets the base colors
    // instead and dims inside drawCurve, and any id outside the four falls back to white.
    val flash = if (leftActive) flashBase else flashBase.copy(alpha = 0.65f) // ~35% less
    val blank = if (rightActive) blankBase else blankBase.copy(alpha = 0.65f) // ~35% less

    Column(
        modifier = graphModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and span display
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            // Shows secondsPerScreen in minutes with one decimal, e.g. 600 s reads "10.0
            // min/screen"; format uses the default locale, so the decimal separator can differ.
            Text(
                text = "Zoom: ${"%.1f".format(viewport.secondsPerScreen / 60f)} min/screen",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Left/right labels row (tap to choose active curve): place with space-between
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a label makes that side's curve the active one, the same effect grabbing one
            // of its dots has.
            Text(
                leftLabel,
                color = flash,
                modifier = Modifier.clickable { onTapSideSelect(Side.LEFT) }
            )
            Text(
                rightLabel,
                color = blank,
                modifier = Modifier.clickable { onTapSideSelect(Side.RIGHT) }
            )
        }

        // Y scale + Canvas area in a Row to place Y labels on the left outside the canvas
        val graphHeight = 190.dp
        // The Y-scale column and the canvas share graphHeight, so the top, middle and bottom
        // labels sit level with the canvas top, middle and bottom.
        val yScaleWidth = 48.dp

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left Y scale
            Column(
                modifier = Modifier
                    .height(graphHeight)
                    .width(yScaleWidth),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End
            ) {
                // Labels are the mapped values at 1.0, 0.5 and 0.0, from top to bottom, matching
                // valueToY, which puts 1 at the top edge. The visual scale always uses the flash
                // interval range, whichever visual curve is active. The audio scale uses the
                // carrier range when its left curve is active and the binaural range otherwise,
                // including while a visual curve is active.
                val ysLabels = if (isVisual) {
                    listOf(
                        formatMsLabel(ParameterMapping.logMap01(1.0f, FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX)),
                        formatMsLabel(ParameterMapping.logMap01(0.5f, FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX)),
                        formatMsLabel(ParameterMapping.logMap01(0.0f, FLASH_INTERVAL_MS_MIN, FLASH_INTERVAL_MS_MAX))
                    )
                } else {
                    if (leftActive) {
                        listOf(
                            formatHzLabel(ParameterMapping.logMap01(1.0f, CARRIER_HZ_MIN, CARRIER_HZ_MAX)),
                            formatHzLabel(ParameterMapping.logMap01(0.5f, CARRIER_HZ_MIN, CARRIER_HZ_MAX)),
                            formatHzLabel(ParameterMapping.logMap01(0.0f, CARRIER_HZ_MIN, CARRIER_HZ_MAX))
                        )
                    } else {
                        listOf(
                            formatHzLabel(ParameterMapping.logMap01(1.0f, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)),
                            formatHzLabel(ParameterMapping.logMap01(0.5f, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)),
                            formatHzLabel(ParameterMapping.logMap01(0.0f, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX))
                        )
                    }
                }
                // SpaceBetween in the fixed-height column puts the first label at the top, the
                // last at the bottom and the middle one halfway.
                ysLabels.forEach { t ->
                    Text(
                        t,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End
                    )
                }
            }

            // Canvas graph
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(graphHeight)
                    .background(Color(0xFF0A0E18), RoundedCornerShape(10.dp))
                    .testTag("timeline_graph")
                    .pointerInput(Unit) {
                    // Handles each canvas pointer event in priority order: two or more pointers
                    // zoom and pan; otherwise Press picks a handle or dot, Move drags it or pans,
                    // and Release ends the drag. A branch that acts consumes its change and goes
                    // on to the next event. Size is read again for every event, so a new layout is
                    // picked up.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            val changes = event.changes
                            val size = this.size
                            val width = size.width.toFloat()
                            val height = size.height.toFloat()

                            // 1) Pinch zoom and 2-finger pan when 2+ pointers down
                            if (changes.size >= 2) {
                                // Only the first two pointers steer zoom and pan; a third is
                                // consumed along with them but otherwise ignored.
                                val a = changes[0]
                                val b = changes[1]
                                val aPos = a.position
                                val bPos = b.position
                                val aPrev = a.previousPosition
                                val bPrev = b.previousPosition
                                // vp starts from the latest viewport; zoom and then pan are
                                // applied to it, and the result is sent once.
                                var vp = viewportState.value

                                // Pinch zoom
                                val prevDistance = (aPrev - bPrev).getDistance()
                                val currentDistance = (aPos - bPos).getDistance()
                                // Both distances must be positive, so the ratio cannot divide by
                                // zero or collapse the span to 0.
                                if (prevDistance > 0f && currentDistance > 0f) {
                                    // The factor is old distance over new, so spreading the
                                    // fingers gives a factor below 1 and fewer seconds per screen
                                    // (zoom in), while pinching gives more.
                                    val zoomFactor = prevDistance / currentDistance
                                    // centerTime is the time under the finger midpoint; startSec
                                    // is then chosen so that time stays under the midpoint after
                                    // the span changes.
                                    val centerTime = vp.startSec + (aPos.x + bPos.x) / 2f / width * vp.secondsPerScreen
                                    // The span is never allowed below 60 s; no upper bound is
                                    // applied here.
                                    val minorSpan = (60f).coerceAtLeast(vp.secondsPerScreen * zoomFactor)
                                    val offsetX = ((aPos.x + bPos.x) / 2f) / width
                                    // Example: startSec 0, 600 s per screen, width 1000 and a
                                    // midpoint at x 500 give centerTime 300. Fingers going from
                                    // 200 px to 400 px apart halve the span to 300, and startSec
                                    // becomes 300 - 300 * 0.5 = 150. The floor at 0 can shift this
                                    // anchor near the start.
                                    vp = vp.copy(
                                        secondsPerScreen = minorSpan
                                    ).let { zoomed ->
                                        zoomed.copy(startSec = (centerTime - zoomed.secondsPerScreen * offsetX).coerceAtLeast(0f))
                                    }
                                }

                                // Two-finger pan (horizontal)
                                val deltaTx = ((aPos.x - aPrev.x) + (bPos.x - bPrev.x)) / 2f
                                // The average x movement of both fingers pans: startSec drops by
                                // the same fraction of the span that the fingers moved across the
                                // width, so moving right shows earlier time, floored at 0.
                                if (deltaTx != 0f) {
                                    val startSec = (vp.startSec - vp.secondsPerScreen * (deltaTx / width)).coerceAtLeast(0f)
                                    vp = vp.copy(startSec = startSec)
                                }
                                onViewportChangedState.value(vp)
                                // Suppress other gestures while multi-touch
                                changes.forEach { it.consume() }
                                // continue skips the single-pointer branches, so no handle drag,
                                // dot drag or one-finger pan runs while two fingers are down.
                                continue
                            }

                            // 2) Single-pointer gestures
                            val change = changes.firstOrNull() ?: continue
                            val pos = change.position
                            val prevPos = change.previousPosition
                            val px = pos.x; val py = pos.y
                            // x0 is the same pointer's previous x and gives the per-event delta
                            // for the one-finger pan.
                            val x0 = prevPos.x

                            when (event.type) {
                                // Handles are tested first and by x only, anywhere in the canvas
                                // height, within 10 px of each handle line. When both are that
                                // close, e.g. handle lines under 20 px apart, the start handle
                                // wins. Grabbing a handle also clears any dot target.
                                PointerEventType.Press -> {
                                    // Hit test selection handles (left/right time of selection)
                                    val x1 = viewportState.value.timeToX(selectionState.value.startSec, width)
                                    val x2 = viewportState.value.timeToX(selectionState.value.endSec, width)
                                    val handleRadius = 10f
                                    val nearLeft = (px - x1).absoluteValue <= handleRadius
                                    val nearRight = (px - x2).absoluteValue <= handleRadius
                                    if (nearLeft) {
                                        dragState.value = HandleDrag.START
                                        draggingIndexState.value = null
                                        draggingCurveIdState.value = null
                                        change.consume()
                                        continue
                                    }
                                    if (nearRight) {
                                        dragState.value = HandleDrag.END
                                        draggingIndexState.value = null
                                        draggingCurveIdState.value = null
                                        change.consume()
                                        continue
                                    }

                                    // Hit test points on both curves; grabbing a dot also selects its curve
                                    val maxGrabDy = 16f // reduce dead zones but avoid accidental far-point grabs
                                    // Searches both curves, left first, and keeps the point with
                                    // the smallest squared distance among those within the
                                    // horizontal threshold and within 16 px vertically. The strict
                                    // < keeps the earlier point on an exact tie, so the left curve
                                    // wins ties.
                                    var bestIdx: Int? = null
                                    var bestCurveId: TimelineEditorState.ActiveCurve? = null
                                    var bestDist2 = Float.MAX_VALUE
                                    for ((curveId, curve) in listOf(leftId to curveLeftState.value, rightId to curveRightState.value)) {
                                        // The horizontal threshold, 44 px for audio curves and 32
                                        // px for visual ones, is picked from the enum name's
                                        // prefix, so it follows the id rather than the graph's
                                        // title.
                                        val thresholdPx = if (curveId.name.startsWith("AUDIO")) 44f else 32f
                                        // Find nearest point with both x-distance and y-distance constraints
                                        for ((idx, p) in curve.points.withIndex()) {
                                            val px2 = viewportState.value.timeToX(p.tSec, width)
                                            val py2 = valueToY(p.value01, height)
                                            val dx = px - px2
                                            val dy = py - py2
                                            val d2 = dx * dx + dy * dy
                                            val adx = dx.absoluteValue
                                            val ady = dy.absoluteValue
                                            if (adx <= thresholdPx && ady <= maxGrabDy && d2 < bestDist2) {
                                                bestDist2 = d2
                                                bestIdx = idx
                                                bestCurveId = curveId
                                            }
                                        }
                                    }
                                    // The grabbed dot becomes the drag target, and its side is
                                    // made active through the callback, so grabbing a dot on an
                                    // inactive curve also selects that curve.
                                    if (bestIdx != null && bestCurveId != null) {
                                        dragState.value = HandleDrag.NONE
                                        draggingIndexState.value = bestIdx
                                        draggingCurveIdState.value = bestCurveId
                                        onTapSideSelectState.value(if (bestCurveId == leftId) Side.LEFT else Side.RIGHT)
                                        change.consume()
                                        continue
                                    }

                                    // Press over empty area is not consumed
                                }
                                // Move tries a dot drag first, then a handle drag, then a pan, and
                                // returns to the loop as soon as one of them acts.
                                PointerEventType.Move -> {
                                    val dragging = dragState.value
                                    val draggingIndex = draggingIndexState.value
                                    val draggingCurveId = draggingCurveIdState.value

                                    if (draggingIndex != null && draggingCurveId != null) {
                                        // The dragged point is looked up in the latest curve by
                                        // the index stored at Press; left ids read curveLeft and
                                        // right ids read curveRight.
                                        val curveForConstraint = when (draggingCurveId) {
                                            TimelineEditorState.ActiveCurve.VISUAL_LEFT -> curveLeftState.value
                                            TimelineEditorState.ActiveCurve.VISUAL_RIGHT -> curveRightState.value
                                            TimelineEditorState.ActiveCurve.AUDIO_LEFT -> curveLeftState.value
                                            TimelineEditorState.ActiveCurve.AUDIO_RIGHT -> curveRightState.value
                                            else -> null
                                        }

                                        if (curveForConstraint != null) {
                                            // getOrNull covers a point list that has shrunk since
                                            // the press. Nothing is edited then, and because an
                                            // index is still stored the pan below is skipped as
                                            // well.
                                            val point = curveForConstraint.points.getOrNull(draggingIndex)
                                            if (point != null) {
                                                // Only the value changes; the point keeps its tSec,
                                                // so dots move only vertically. On a visual curve
                                                // with height 190, a finger at y 47.5 gives value01
                                                // 0.75; audio curves first pass through
                                                // constrainYForCurve's log round trip.
                                                val newY = constrainYForCurve(py, height, draggingCurveId)
                                                // map to value
                                                val value01 = (1f - newY / height).coerceIn(0f, 1f)
                                                val updated = point.copy(value01 = value01)
                                                // The point list is rebuilt with only the dragged
                                                // index replaced and sent up through onUpdateCurve;
                                                // the canvas shows the new value only after the
                                                // caller stores it and recomposes.
                                                val updatedPoints = curveForConstraint.points.mapIndexed { idx, p ->
                                                    if (idx == draggingIndex) updated else p
                                                }
                                                val updatedCurve = curveForConstraint.copy(points = updatedPoints)
                                                onUpdateCurveState.value(draggingCurveId, updatedCurve)
                                                // The haptic fires on every Move event that edits a
                                                // dot, not once per drag.
                                                onCurveEditedHaptic()
                                                change.consume()
                                                continue
                                            }
                                        }
                                    }

                                    if (dragging == HandleDrag.START || dragging == HandleDrag.END) {
                                        // Converts the finger x to a time, truncated to whole
                                        // seconds and floored at 0. For example, with startSec
                                        // 120, a span of 600 s and px 250 on a 1000 px canvas, the
                                        // result is 270. The dragged handle stops at the other
                                        // one; the parent passes the result through clampSelection.
                                        val newTime =
                                            (viewportState.value.startSec + px / width * viewportState.value.secondsPerScreen)
                                                .toInt()
                                                .coerceAtLeast(0)
                                        when (dragging) {
                                            HandleDrag.START -> onSelectionChangedState.value(selectionState.value.copy(startSec = newTime.coerceAtMost(selectionState.value.endSec)))
                                            HandleDrag.END -> onSelectionChangedState.value(selectionState.value.copy(endSec = newTime.coerceAtLeast(selectionState.value.startSec)))
                                            else -> {}
                                        }
                                        change.consume()
                                        continue
                                    }

                                    // Pan when not dragging points or handles
                                    if (draggingIndex == null && dragging == HandleDrag.NONE) {
                                        // The one-finger pan runs only when Press grabbed nothing,
                                        // so a drag that starts on empty space pans. Moving dx
                                        // pixels right moves startSec earlier by secondsPerScreen
                                        // * dx / width; 50 px on a 1000 px canvas at 600 s per
                                        // screen is 30 s, floored at 0.
                                        val dx = px - x0
                                        // A move with no x change is left unconsumed and changes
                                        // nothing.
                                        if (dx != 0f) {
                                            val startSec = (viewportState.value.startSec - viewportState.value.secondsPerScreen * (dx / width)).coerceAtLeast(0f)
                                            onViewportChangedState.value(viewportState.value.copy(startSec = startSec))
                                            change.consume()
                                            continue
                                        }
                                    }
                                }
                                PointerEventType.Release -> {
                                    // Release clears every drag target and consumes the change,
                                    // whether or not a drag was active.
                                    dragState.value = HandleDrag.NONE
                                    draggingIndexState.value = null
                                    draggingCurveIdState.value = null
                                    change.consume()
                                }
                                else -> {}
                            }
                        }
                    }
                },
                contentAlignment = Alignment.TopStart
            ) {
                // Canvas drawing only
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Draws back to front: grid, selection band, handle lines and knobs, playhead,
                    // then the left and right curves, so the curves sit on top of everything else.
                    val w = size.width
                    val h = size.height

                    // Grid
                    drawGrid()

                    // Selection highlight
                    val x1 = viewport.timeToX(selection.startSec, w)
                    val x2 = viewport.timeToX(selection.endSec, w)
                    // min and max keep the band drawn with a positive width even when the end maps
                    // to the left of the start.
                    val selLeft = minOf(x1, x2)
                    val selRight = maxOf(x1, x2)
                    drawRect(
                        color = Color.White.copy(alpha = 0.06f),
                        topLeft = Offset(selLeft, 0f),
                        size = Size(selRight - selLeft, h)
                    )

                    // Handles
                    val handleColor = Color.White.copy(alpha = 0.9f)
                    drawLine(color = Color.White.copy(alpha = 0.35f), start = Offset(x1, 0f), end = Offset(x1, h), strokeWidth = 3f)
                    drawLine(color = Color.White.copy(alpha = 0.35f), start = Offset(x2, 0f), end = Offset(x2, h), strokeWidth = 3f)
                    // The knobs are drawn 14 px above the bottom with the same 10 px radius the
                    // Press test uses, though that test checks only x.
                    drawCircle(color = handleColor, radius = 10f, center = Offset(x1, h - 14f))
                    drawCircle(color = handleColor, radius = 10f, center = Offset(x2, h - 14f))

                    // Playhead
                    val px = viewport.timeToX(playheadSec.toInt(), w)
                    // The playhead is truncated to whole seconds before mapping, so 90.9 s is
                    // drawn at 90 s.
                    drawLine(color = Color.White.copy(alpha = 0.6f), start = Offset(px, 0f), end = Offset(px, h), strokeWidth = 2f)

                    // Draw the two curves
                    drawCurve(
                        curve = curveLeft,
                        active = leftActive,
                        sideColor = flashBase,
                        viewport = viewport
                    )
                    // Both curves get the base side colors; drawCurve does its own dimming from
                    // the active flag.
                    drawCurve(
                        curve = curveRight,
                        active = rightActive,
                        sideColor = blankBase,
                        viewport = viewport
                    )
                }
            }
        }

        // X scale labels below the canvas row, aligned with canvas (shifted by yScaleWidth + spacing)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Spacer matching left yScaleWidth
            Spacer(modifier = Modifier.width(yScaleWidth))
            // Bottom X labels aligned with canvas area
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Shows the start, middle and end of the visible span in whole minutes; with
                // startSec 150 and 600 s per screen they read 2, 7 and 12 min. The spacer of
                // yScaleWidth plus the row's 8 dp spacing mirrors the canvas row, so these labels
                // line up with the canvas edges.
                Text(
                    formatTimeLabel(viewport.startSec),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    formatTimeLabel(viewport.startSec + viewport.secondsPerScreen / 2f),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    formatTimeLabel(viewport.startSec + viewport.secondsPerScreen),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Text(
            text = "Dots follow selected granularity • Drag selected curve dots up/down • Pinch zoom • Drag background pan • Drag handles to set range",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            textAlign = TextAlign.Center
        )
    }
}


// Drawing helpers
private fun DrawScope.drawGrid() {
    // Splits the canvas into 8 columns and 4 rows and draws only the interior lines, 7 vertical
    // and 3 horizontal, leaving the edges to the rounded background.
    val w = size.width
    val h = size.height
    val cols = 8
    val rows = 4
    val stepX = w / cols
    val stepY = h / rows
    val gridColor = Color.White.copy(alpha = 0.10f)
    for (i in 1 until cols) {
        val x = i * stepX
        drawLine(color = gridColor, start = Offset(x, 0f), end = Offset(x, h))
    }
    for (j in 1 until rows) {
        val y = j * stepY
        drawLine(color = gridColor, start = Offset(0f, y), end = Offset(w, y))
    }
}

/**
 * Draws a curve as a polyline through its points sorted by time, then a ring and a dot on each
 * point. Sorting applies only to drawing; the stored order is left alone, which matters because
 * drag indices refer to the stored list. An empty curve draws nothing. The path includes points
 * outside the viewport, so segments reaching in from off-screen points still show.
 */
private fun DrawScope.drawCurve(
    curve: TimelineCurve,
    active: Boolean,
    sideColor: Color,
    viewport: TimelineViewport
) {
    if (curve.points.isEmpty()) return
    val w = size.width
    val h = size.height
    val ordered = curve.points.sortedBy { it.tSec }

    // Draw the connecting line
    val path = Path()
    ordered.forEachIndexed { idx, p ->
        val x = viewport.timeToX(p.tSec, w)
        val y = valueToY(p.value01, h)
        if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // thicker line for the active curve; the inactive one is dimmed
    drawPath(
        path = path,
        color = if (active) sideColor else sideColor.copy(alpha = 0.6f),
        style = Stroke(width = if (active) 5f else 3f)
    )

    // Draw points with subtle outer ring: active side = more opaque
    ordered.forEach { p ->
        val px = viewport.timeToX(p.tSec, w)
        // only draw points within or near viewport
        if (px >= -18f && px <= w + 18f) {
            // The 18 px margin is slightly more than the largest ring radius of 16, so a dot just
            // past an edge still shows its partial ring.
            val py = valueToY(p.value01, h)
            drawCircle(
                color = sideColor.copy(alpha = if (active) 0.24f else 0.14f),
                radius = if (active) 16f else 13f,
                center = Offset(px, py)
            )
            drawCircle(
                color = sideColor,
                radius = if (active) 7.5f else 6f,
                center = Offset(px, py)
            )
        }
    }
}

/**
 * Maps a 0..1 value to y, with 1 at the top edge and 0 at the bottom, after clamping; with height
 * 200, 0.25 gives 150 and 1.5 gives 0. The gesture hit test shares it with drawing, so grab
 * positions match where dots appear.
 */
internal fun valueToY(value01: Float, height: Float): Float {
    val v = value01.coerceIn(0f, 1f)
    return (1f - v) * height
}

// Clamps y to the graph; for audio curves the position is round-tripped through the log mapping of the curve's range
internal fun constrainYForCurve(y: Float, height: Float, curveId: TimelineEditorState.ActiveCurve): Float {
    // Baseline mapping 0..1 from pixels
    val yClamped = y.coerceIn(0f, height)
    // u is the 0..1 value at the finger; a y of -20 on a 190 px canvas clamps to 0 and gives u 1.
    val u = (1f - (yClamped / height)).coerceIn(0f, 1f)
    // For audio ids, u is turned into a frequency in the curve's range and back, and the pixel for
    // that result is returned, so the stored value is whatever invLog01 makes of logMap01's
    // output. Visual ids and any other id get the clamped y unchanged.
    return when (curveId) {
        TimelineEditorState.ActiveCurve.AUDIO_LEFT -> {
            val v = ParameterMapping.logMap01(u, CARRIER_HZ_MIN, CARRIER_HZ_MAX)
            val uQ = ParameterMapping.invLog01(v, CARRIER_HZ_MIN, CARRIER_HZ_MAX)
            valueToY(uQ, height)
        }
        TimelineEditorState.ActiveCurve.AUDIO_RIGHT -> {
            val v = ParameterMapping.logMap01(u, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)
            val uQ = ParameterMapping.invLog01(v, BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)
            valueToY(uQ, height)
        }
        else -> yClamped
    }
}

/**
 * Truncates toward zero to whole minutes, e.g. 150 s reads "2 min" and 59 s reads "0 min";
 * negative times show as 0.
 */
private fun formatTimeLabel(totalSec: Float): String {
    val min = (totalSec / 60f).toInt()
    return "${min.coerceAtLeast(0)} min"
}

/**
 * Truncates to whole milliseconds, e.g. 12.9 gives "12 ms".
 */
private fun formatMsLabel(value: Float): String {
    val ms = value.toInt()
    return "$ms ms"
}

/**
 * Values of 10 or more are truncated to whole hertz (12.7 gives "12 Hz"), while smaller ones keep
 * one rounded decimal (7.83 gives "7.8 Hz"). String.format uses the default locale, so the
 * separator may be a comma.
 */
private fun formatHzLabel(value: Float): String {
    return if (value >= 10f) "${value.toInt()} Hz" else String.format("%.1f Hz", value)
}
