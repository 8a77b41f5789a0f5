/*
 * Shows a session setup editor with a curve-granularity slider above two TimelineGraph panels, one
 * visual and one audio, that edit a single TimelineEditorState. The composable keeps a local copy
 * of the incoming state, and each slider or graph callback replaces that copy and reports the
 * result through onStateChanged. Granularity changes go through TimelineEditorState's normalize
 * and set methods and are also reported through onCurveGranularityChanged. Both graphs receive the
 * same viewport, selection, playhead and active curve, so panning or selecting in one is reflected
 * in the other.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun SetupTimelineEditor(
    state: TimelineEditorState,
    onStateChanged: (TimelineEditorState) -> Unit,
    onCurveGranularityChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the incoming state, so the local copy is replaced whenever the caller passes an
    // unequal state, and local edits persist only while the parent keeps passing an equal one.
    var s by remember(state) { mutableStateOf(state) }
    // This is recomputed only when the duration changes, and its first and last entries become the
    // slider bounds, so first() and last() need a non-empty list.
    val allowedSteps = remember(s.durationSec) {
        TimelineEditorState.allowedGranularitySteps(s.durationSec)
    }
    val rangeMin = allowedSteps.first().toFloat()
    val rangeMax = allowedSteps.last().toFloat()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Program curves",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Adjust curve granularity, then drag dots up/down to shape the session. Granularity always divides the full duration evenly.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall,
        )

        Text(
            "Curve granularity: ${s.curveGranularitySec}s per dot",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Holds the in-drag slider position apart from s, so dragging changes nothing in the
        // editor state until the thumb is released.
        var sliderValue by remember(state.curveGranularitySec, state.durationSec) {
            mutableFloatStateOf(state.curveGranularitySec.toFloat())
        }
        // Slider steps exclude both endpoints, so five allowed values give three intermediate
        // stops, and a list of one or two values gives zero steps.
        Slider(
            value = sliderValue.coerceIn(rangeMin, rangeMax),
            onValueChange = { sliderValue = it },
            enabled = true,
            valueRange = rangeMin..rangeMax,
            steps = max(0, allowedSteps.size - 2),
            onValueChangeFinished = {
                val normalized =
                    TimelineEditorState.normalizeGranularitySec(sliderValue.roundToInt(), s.durationSec)
                if (normalized != s.curveGranularitySec) {
                    // One new state object is both stored locally and reported, so the parent and
                    // the local copy stay equal; the line after the if then snaps the thumb back
                    // to the accepted granularity even when nothing changed.
                    val newState = s.setCurveGranularitySec(normalized)
                    s = newState
                    onStateChanged(newState)
                    onCurveGranularityChanged(normalized)
                }
                sliderValue = s.curveGranularitySec.toFloat()
            },
        )

        // Edits to a visual curve grow the duration to that curve's latest point, where an empty
        // curve gives 0, and then widen the selection end to at least the resulting duration.
        TimelineGraph(
            title = "Visual",
            leftLabel = "Flash Interval",
            rightLabel = "Blank Interval",
            curveLeft = s.visualLeft,
            curveRight = s.visualRight,
            activeCurve = s.activeCurve,
            viewport = s.viewport,
            selection = s.selection,
            playheadSec = s.playheadSec,
            onViewportChanged = { vp ->
                s = s.copy(viewport = vp)
                onStateChanged(s)
            },
            onSelectionChanged = { sel ->
                s = s.copy(selection = sel).clampSelection()
                onStateChanged(s)
            },
            onUpdateCurve = { which, curve ->
                s = s.withCurve(which, curve)
                val maxT = curve.points.maxOfOrNull { it.tSec } ?: 0
                s = s.extendDurationTo(maxT)
                    .let { it.copy(selection = it.selection.copy(endSec = max(it.selection.endSec, it.durationSec))) }
                onStateChanged(s)
            },
            onTapSideSelect = { side ->
                s = s.copy(
                    activeCurve = if (side == Side.LEFT) {
                        // A left tap selects the flash curve as active, and any other side selects
                        // the blank-interval curve.
                        TimelineEditorState.ActiveCurve.VISUAL_LEFT
                    } else {
                        TimelineEditorState.ActiveCurve.VISUAL_RIGHT
                    },
                )
                onStateChanged(s)
            },
        )
        // This adds 6dp on top of the column's 10dp spacing between the two graphs.
        Spacer(Modifier.height(6.dp))
        // Unlike the visual graph, an audio curve edit extends the duration but leaves the
        // selection end unchanged.
        TimelineGraph(
            title = "Audio",
            leftLabel = "Carrier",
            rightLabel = "Binaural",
            curveLeft = s.audioLeft,
            curveRight = s.audioRight,
            activeCurve = s.activeCurve,
            viewport = s.viewport,
            selection = s.selection,
            playheadSec = s.playheadSec,
            onViewportChanged = { vp ->
                s = s.copy(viewport = vp)
                onStateChanged(s)
            },
            onSelectionChanged = { sel ->
                s = s.copy(selection = sel).clampSelection()
                onStateChanged(s)
            },
            onUpdateCurve = { which, curve ->
                s = s.withCurve(which, curve)
                val maxT = curve.points.maxOfOrNull { it.tSec } ?: 0
                s = s.extendDurationTo(maxT)
                onStateChanged(s)
            },
            onTapSideSelect = { side ->
                s = s.copy(
                    activeCurve = if (side == Side.LEFT) {
                        // This applies the same side mapping as the visual graph, with left
                        // selecting the carrier curve and right selecting the binaural curve.
                        TimelineEditorState.ActiveCurve.AUDIO_LEFT
                    } else {
                        TimelineEditorState.ActiveCurve.AUDIO_RIGHT
                    },
                )
                onStateChanged(s)
            },
        )
    }
}
