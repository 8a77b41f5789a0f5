/*
 * Shows the setup screen and turns its start request into a session start, optionally preceded by
 * an interstitial ad. When the view model accepts the start, it navigates to the active route for
 * the setup entry point.
 */
package solutions.tretter.mindmachine

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import solutions.tretter.mindmachine.ads.rememberInterstitialController
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.UiState

class MainActivityAppNavEntry3(
    private val vm: MainViewModel,
    private val nav: NavHostController,
    private val ui: State<UiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val interstitial = rememberInterstitialController(enabled = !ui.value.settings.noAds)

        fun startSetup() {
            fun doStart() {
                // Navigation happens only when startSession returns true. A false result leaves
                // the user on the setup screen.
                if (vm.startSession()) {
                    nav.navigate("active/setup")
                }
            }

            // All three branches end in doStart: directly when ads are off, after the interstitial
            // when a controller exists, and directly when no controller is available.
            if (ui.value.settings.noAds) {
                doStart()
            } else if (interstitial != null) {
                interstitial.show(::doStart)
            } else {
                doStart()
            }
        }

        SetupScreen(vm = vm, onStart = ::startSetup)
    }
}
