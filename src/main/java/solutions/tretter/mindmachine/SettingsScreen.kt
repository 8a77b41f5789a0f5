package solutions.tretter.mindmachine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import solutions.tretter.mindmachine.session.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: MainViewModel, onBack: () -> Unit) {
    val settings = vm.ui.collectAsState().value.settings
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.safeDrawingPadding()) {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Countdown: ${settings.countdownSeconds} s")
                Slider(
                    value = settings.countdownSeconds.toFloat(),
                    onValueChange = { vm.updateCountdownSeconds(it.roundToInt()) },
                    valueRange = 0f..10f,
                    steps = 9
                )
                SettingSwitch("Audio without headphones", settings.forceAudioWithoutHeadphones, vm::updateForceAudioWithoutHeadphones)
                SettingSwitch("Immersive progress bar", settings.showImmersiveProgressBar, vm::updateShowImmersiveProgressBar)
                SettingSwitch("Immersive stop button", settings.showImmersiveStopButton, vm::updateShowImmersiveStopButton)
                SettingSwitch("Prefer lowest refresh rate", settings.preferLowestRefreshRate, vm::updatePreferLowestRefreshRate)
                SettingSwitch("Monochrome flashes", settings.monochromeFlashMode, vm::updateMonochromeFlashMode)
                Text("Immersive brightness: ${settings.immersiveBrightnessPercent} %")
                Slider(
                    value = settings.immersiveBrightnessPercent.toFloat(),
                    onValueChange = { vm.updateImmersiveBrightnessPercent(it.roundToInt()) },
                    valueRange = 5f..100f
                )
            }
        }
    }
}

// The whole row toggles, so the label and the switch form one control.
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
