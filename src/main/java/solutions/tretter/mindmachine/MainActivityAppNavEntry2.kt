/*
 * Renders the preset list destination: a top bar, a scrolling list with a header row and one row
 * per preset, an optional ad banner at the bottom, and a confirmation dialog. The preset rows and
 * the dialog buttons share two remembered state holders. The dialog is shown whenever pendingStart
 * holds an id, and dismissing it from outside its buttons resets both holders.
 */
package solutions.tretter.mindmachine

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import solutions.tretter.mindmachine.ads.AdBanner
import solutions.tretter.mindmachine.ads.rememberInterstitialController
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.UiState

class MainActivityAppNavEntry2(
    private val ui: State<UiState>,
    private val nav: NavHostController,
    private val vm: MainViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Null means no dialog is open. A non-null value is the preset id awaiting confirmation,
        // and the same holder is passed to every PresetItem and to both dialog buttons.
        val pendingStart = remember { mutableStateOf<String?>(null) }
        // Text entered in the dialog lives here, outside the dialog, so it survives recomposition
        // and is cleared together with pendingStart.
        val skipInput = remember { mutableStateOf("") }
        // The controller is requested with enabled false when ads are turned off in settings, and
        // the same instance is handed to every preset row.
        val interstitial = rememberInterstitialController(enabled = !ui.value.settings.noAds)
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            TopAppBar(
                title = { Text(appBarTitle) },
                actions = {
                    AppBarActions(vm = vm, nav = nav)
                }
            )

            // weight(1f) gives the list only the height left between the top bar and the banner,
            // so the banner stays at the bottom instead of being pushed off screen.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { AppHeader(nav = nav) }
                // The presets are read from ui.value inside composition, so the rows follow
                // changes to the current UI state.
                items(ui.value.presets) { preset ->
                    PresetItem(
                        preset = preset,
                        vm = vm,
                        nav = nav,
                        ui = ui,
                        interstitial = interstitial,
                        pendingStart = pendingStart,
                        skipInput = skipInput,
                    )
                }
            }

            AdBanner(
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.value.settings.noAds,
            )
        }

        // Copying the value into a local lets the null check and the dialog see the same value.
        val selectedId = pendingStart.value
        if (selectedId != null) {
            // Tapping outside or pressing back clears both the pending id and the typed text, so
            // the next opening starts empty.
            AlertDialog(
                onDismissRequest = {
                    pendingStart.value = null
                    skipInput.value = ""
                },
                confirmButton = {
                    AlertConfirm(vm = vm, pendingStart = pendingStart, skipInput = skipInput)
                },
                dismissButton = {
                    AlertDismiss(pendingStart = pendingStart, skipInput = skipInput)
                },
                title = { Text(alertTitle) },
                text = {
                    AlertText(skipInput = skipInput)
                }
            )
        }
    }
}
