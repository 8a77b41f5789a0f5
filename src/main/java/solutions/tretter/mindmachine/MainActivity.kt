package solutions.tretter.mindmachine

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import solutions.tretter.mindmachine.audio.BinauralAudioEngine
import solutions.tretter.mindmachine.audio.HeadsetMonitor
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.data.UserProgramRepository
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION
import solutions.tretter.mindmachine.session.TimelineEditorScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsRepository = SettingsRepository(applicationContext)
        val factory = MainViewModel.Factory(
            settingsRepository = settingsRepository,
            userProgramRepository = UserProgramRepository(applicationContext),
            headsetMonitor = HeadsetMonitor(applicationContext),
            audioEngine = BinauralAudioEngine(),
            billingManager = BillingManager(settingsRepository),
        )
        val vm = ViewModelProvider(this, factory)[MainViewModel::class.java]
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                App(vm)
            }
        }
    }
}

@Composable
fun App(vm: MainViewModel) {
    val ui = vm.ui.collectAsState()
    // The start route depends on the stored acknowledgement, so nothing is shown before it loads.
    if (!ui.value.settingsLoaded) return
    val nav = rememberNavController()
    val start = remember {
        val settings = ui.value.settings
        if (settings.safetyAcknowledged && settings.safetyAcknowledgedVersion >= SAFETY_VERSION) "presets" else "safety"
    }
    NavHost(navController = nav, startDestination = start) {
        composable("safety") {
            SafetyScreen(vm = vm, onAcknowledged = {
                nav.navigate("presets") {
                    popUpTo("safety") { inclusive = true }
                    launchSingleTop = true
                }
            })
        }
        composable("presets") { MainActivityAppNavEntry2(ui, nav, vm)(this, it) }
        composable("setup") { MainActivityAppNavEntry3(vm, nav, ui)(this, it) }
        composable("editor") { TimelineEditorScreen(vm = vm, onBack = { nav.popBackStack() }) }
        composable("settings") { SettingsScreen(vm = vm, onBack = { nav.popBackStack() }) }
        composable("active/{entryPoint}") { MainActivityAppNavEntry5(vm, nav)(this, it) }
    }
    // The list's confirmation dialog starts a session without a NavController, so the move to the
    // active screen happens here.
    LaunchedEffect(nav) {
        var previous = ui.value.runtimeState
        snapshotFlow { ui.value.runtimeState }.collect { state ->
            // A start or resume enters the countdown, or RUNNING directly without one.
            val started = state != previous && previous != RuntimeState.COUNTDOWN &&
                (state == RuntimeState.COUNTDOWN || state == RuntimeState.RUNNING)
            previous = state
            if (started && nav.currentDestination?.route == "presets") nav.navigate("active/presets")
        }
    }
}
