package solutions.tretter.mindmachine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import solutions.tretter.mindmachine.ads.InterstitialController
import solutions.tretter.mindmachine.domain.SessionPreset
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.UiState
import solutions.tretter.mindmachine.session.formatDuration

const val appBarTitle = "Programs"

const val alertTitle = "Start this program?"

@Composable
fun AppBarActions(vm: MainViewModel, nav: NavHostController) {
    IconButton(onClick = {
        vm.createNewProgramDraft()
        nav.navigate("setup")
    }) {
        Icon(Icons.Default.Add, contentDescription = "New program")
    }
    IconButton(onClick = { nav.navigate("editor") }) {
        Icon(Icons.Default.Edit, contentDescription = "Timeline editor")
    }
    IconButton(onClick = { nav.navigate("settings") }) {
        Icon(Icons.Default.Settings, contentDescription = "Settings")
    }
}

@Composable
fun AppHeader(nav: NavHostController) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.ic_app_logo),
            contentDescription = null,
            modifier = Modifier.size(48.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Light and sound sessions with flashing colours and binaural tones.",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = { nav.navigate("safety") }) {
                Text("Safety notice")
            }
        }
    }
}

@Composable
fun PresetItem(
    preset: SessionPreset,
    vm: MainViewModel,
    nav: NavHostController,
    ui: State<UiState>,
    interstitial: InterstitialController?,
    pendingStart: MutableState<String?>,
    skipInput: MutableState<String>,
) {
    val selected = preset.id == ui.value.selectedPreset.id
    Card(
        onClick = {
            fun open() {
                vm.choosePreset(preset.id)
                nav.navigate("setup")
            }
            if (interstitial != null) interstitial.show(::open) else open()
        },
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(preset.name, style = MaterialTheme.typography.titleMedium)
                Text(preset.description, style = MaterialTheme.typography.bodySmall)
                Text(formatDuration(preset.defaultDurationSec), style = MaterialTheme.typography.bodySmall)
            }
            if (preset.id in ui.value.userProgramIds) {
                IconButton(onClick = { vm.deleteProgram(preset.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
            IconButton(onClick = { pendingStart.value = preset.id }) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Start")
            }
        }
    }
    // A refused start selects the program first, so its message belongs under the selected card.
    val error = ui.value.lastError
    if (selected && error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun AlertText(skipInput: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "The session flashes bright light. Do not start it if you are sensitive to flashing " +
                "light, and stop at once if you feel unwell."
        )
        OutlinedTextField(
            value = skipInput.value,
            onValueChange = { skipInput.value = it },
            label = { Text("Type START to confirm") },
            singleLine = true
        )
    }
}

@Composable
fun AlertConfirm(vm: MainViewModel, pendingStart: MutableState<String?>, skipInput: MutableState<String>) {
    TextButton(
        onClick = {
            pendingStart.value?.let { vm.startSessionFromProgramSelection(it) }
            pendingStart.value = null
            skipInput.value = ""
        },
        enabled = skipInput.value.trim().equals("START", ignoreCase = true)
    ) {
        Text("Start")
    }
}

@Composable
fun AlertDismiss(pendingStart: MutableState<String?>, skipInput: MutableState<String>) {
    TextButton(onClick = {
        pendingStart.value = null
        skipInput.value = ""
    }) {
        Text("Cancel")
    }
}
