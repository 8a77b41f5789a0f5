package solutions.tretter.mindmachine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.session.DurationSliderCard
import solutions.tretter.mindmachine.session.FlashSequenceEditor
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SetupTimelineEditor
import solutions.tretter.mindmachine.session.TimelineModel
import solutions.tretter.mindmachine.session.TimelineParameterControl
import solutions.tretter.mindmachine.session.flashIntervalMsToSeconds
import solutions.tretter.mindmachine.session.flashIntervalSecondsToMs

@Composable
fun SetupScreen(vm: MainViewModel, onStart: () -> Unit) {
    val ui by vm.ui.collectAsState()
    // Starts again from the saved name whenever another program is selected.
    var name by remember(ui.selectedPreset.id) { mutableStateOf(ui.savedProgramName) }
    val model = TimelineModel.createForPreset(ui.selectedPreset, ui.config.durationSec)
        .updateParameterValue("flash_interval", flashIntervalMsToSeconds(ui.config.flashIntervalMs))
        .updateParameterValue("carrier_frequency", ui.config.carrierFrequencyHz)
        .updateParameterValue("binaural_difference", ui.config.binauralDifferenceHz)

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Program name") },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(onClick = { vm.saveCurrentProgram(name) }) { Text("Save") }
                if (ui.selectedPreset.id in ui.userProgramIds) {
                    TextButton(onClick = { vm.deleteProgram(ui.selectedPreset.id) }) { Text("Delete") }
                }
                if (ui.hasUnsavedProgramChanges) {
                    Text(
                        "Unsaved changes",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Text(
                "Mode",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            SessionMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = ui.config.mode == mode,
                            onClick = { vm.setMode(mode) },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = ui.config.mode == mode, onClick = null)
                    Text(
                        when (mode) {
                            SessionMode.AUDIO_VISUAL -> "Audio + visual"
                            SessionMode.AUDIO_ONLY -> "Audio only"
                            SessionMode.VISUAL_ONLY -> "Visual only"
                        },
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }

            DurationSliderCard(ui.config.durationSec, vm::setDurationSec)

            TimelineParameterControl(
                model = model,
                onParameterChanged = { id, value ->
                    when (id) {
                        "flash_interval" -> vm.setFlashIntervalMs(flashIntervalSecondsToMs(value))
                        "carrier_frequency" -> vm.setCarrier(value)
                        "binaural_difference" -> vm.setDifference(value)
                    }
                },
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Monochrome flashes", color = MaterialTheme.colorScheme.onBackground)
                Switch(
                    checked = ui.config.monochromeFlashMode,
                    onCheckedChange = vm::setMonochromeFlashMode,
                )
            }

            SetupTimelineEditor(
                state = ui.timeline,
                onStateChanged = vm::updateTimeline,
                onCurveGranularityChanged = vm::setCurveGranularitySec,
            )

            FlashSequenceEditor(
                rows = ui.timeline.flashSequence,
                onRowsChanged = { vm.updateTimeline(ui.timeline.withFlashSequence(it)) },
            )
        }

        // Kept below the scrolling part so messages from saving or starting stay in view.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ui.lastError?.let {
                Text(it, color = MaterialTheme.colorScheme.onBackground)
            }
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("Start session") }
        }
    }
}
