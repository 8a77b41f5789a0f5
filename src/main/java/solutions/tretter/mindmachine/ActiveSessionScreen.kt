package solutions.tretter.mindmachine

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.session.FlashColor
import solutions.tretter.mindmachine.session.FlashPaletteColor
import solutions.tretter.mindmachine.session.FlashSequenceRow
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.RuntimeParams
import solutions.tretter.mindmachine.session.SplitFlashFrame
import solutions.tretter.mindmachine.session.SplitFlashSequencer
import solutions.tretter.mindmachine.session.sessionProgressFraction
import solutions.tretter.mindmachine.session.shouldRevealSystemBarsOnTap
import solutions.tretter.mindmachine.session.shouldShowActiveControlsByDefault
import solutions.tretter.mindmachine.session.shouldUseImmersiveFullscreen
import solutions.tretter.mindmachine.session.toColor

@Composable
fun ActiveSessionScreen(vm: MainViewModel, onEdit: () -> Unit, onStop: () -> Unit) {
    val ui by vm.ui.collectAsState()
    val state = ui.runtimeState
    val visual = ui.config.mode != SessionMode.AUDIO_ONLY
    val immersive = shouldUseImmersiveFullscreen(visual, state)
    val activity = LocalContext.current as? Activity
    var showControls by remember(state) { mutableStateOf(shouldShowActiveControlsByDefault(state)) }

    // The activity's own lifecycle: the screen's nav entry also stops when Edit leaves it.
    val lifecycleOwner = activity as? LifecycleOwner ?: LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) vm.pause("App left the foreground")
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(immersive) {
        if (!immersive || activity == null) return@DisposableEffect onDispose {}
        val window = activity.window
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val previousBrightness = window.attributes.screenBrightness
        val previousModeId = window.attributes.preferredDisplayModeId
        window.attributes = window.attributes.apply {
            screenBrightness = ui.settings.immersiveBrightnessPercent / 100f
            if (ui.settings.preferLowestRefreshRate) {
                window.decorView.display?.supportedModes?.minByOrNull { it.refreshRate }
                    ?.let { preferredDisplayModeId = it.modeId }
            }
        }
        onDispose {
            window.attributes = window.attributes.apply {
                screenBrightness = previousBrightness
                preferredDisplayModeId = previousModeId
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    val active = state == RuntimeState.RUNNING || state == RuntimeState.PAUSED || state == RuntimeState.INTERRUPTED
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (visual) Color.Black else MaterialTheme.colorScheme.background)
            .pointerInput(state, visual) {
                detectTapGestures {
                    if (state != RuntimeState.RUNNING) return@detectTapGestures
                    showControls = !showControls
                    val window = activity?.window
                    if (shouldRevealSystemBarsOnTap(visual, state) && window != null) {
                        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
                    }
                }
            }
    ) {
        if (state == RuntimeState.RUNNING && visual) {
            SplitFlash(
                rows = ui.config.flashSequence,
                params = ui.timelineRuntimeState,
                monochrome = ui.settings.monochromeFlashMode || ui.config.monochromeFlashMode,
            )
        }
        if (state == RuntimeState.COUNTDOWN) {
            Text(
                "${ui.preStartCountdown}",
                color = Color.White,
                style = MaterialTheme.typography.displayLarge,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (active) {
                val seconds = ui.remainingSec.coerceAtLeast(0)
                Text(
                    String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium
                )
                if (ui.settings.showImmersiveProgressBar) {
                    LinearProgressIndicator(
                        progress = { sessionProgressFraction(ui.timeline.durationSec, ui.remainingSec) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            if (state == RuntimeState.INTERRUPTED) {
                Text(ui.interruptionReason ?: "Session interrupted", color = MaterialTheme.colorScheme.onBackground)
                Button(onClick = { vm.switchToVisualOnlyAndResume() }) { Text("Continue visual-only") }
            }
            if (active && showControls) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (state == RuntimeState.RUNNING) {
                        Button(onClick = { vm.pause() }) { Text("Pause") }
                    } else {
                        Button(onClick = { vm.resume() }) { Text("Resume") }
                    }
                    OutlinedButton(onClick = onStop) { Text("Stop") }
                    OutlinedButton(onClick = onEdit) { Text("Edit") }
                }
            } else if (state == RuntimeState.RUNNING && ui.settings.showImmersiveStopButton) {
                OutlinedButton(onClick = onStop) { Text("Stop") }
            }
            if (state == RuntimeState.COMPLETED) {
                Text(
                    "Session complete",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium
                )
                Button(onClick = onStop) { Text("Done") }
            }
        }
    }
}

@Composable
private fun SplitFlash(rows: List<FlashSequenceRow>, params: RuntimeParams, monochrome: Boolean) {
    val currentParams by rememberUpdatedState(params)
    var frame by remember { mutableStateOf<SplitFlashFrame?>(null) }
    var cycles by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        var sequencer: SplitFlashSequencer? = null
        // Unlike withFrameNanos, this honours an InfiniteAnimationPolicy (tests stop the loop unless
        // they drive the clock themselves).
        while (true) {
            withInfiniteAnimationFrameNanos { now ->
                val flash = sequencer ?: SplitFlashSequencer(now, currentParams.flashOnMs, currentParams.flashOffMs)
                sequencer = flash
                flash.updateIntervals(currentParams.flashOnMs, currentParams.flashOffMs)
                val previous = frame
                val next = flash.frameAt(now)
                // Phase 0 is the only one with red on the left, so entering it again ends a cycle.
                if (next.left == FlashColor.RED && previous != null && previous.left != FlashColor.RED) cycles++
                frame = next
            }
        }
    }
    val lit = frame?.left ?: FlashColor.BLACK
    val row = rows.getOrNull(cycles % rows.size.coerceAtLeast(1)) ?: FlashSequenceRow()
    val swapped = lit == FlashColor.GREEN && row.splitScreen
    val left = if (swapped) row.rightColor else row.leftColor
    val right = if (swapped || !row.splitScreen) row.leftColor else row.rightColor
    fun paint(color: FlashPaletteColor): Color = when {
        lit == FlashColor.BLACK -> Color.Black
        monochrome -> Color.White
        else -> color.toColor()
    }
    Row(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxHeight().background(paint(left)))
        Box(modifier = Modifier.weight(1f).fillMaxHeight().background(paint(right)))
    }
}
