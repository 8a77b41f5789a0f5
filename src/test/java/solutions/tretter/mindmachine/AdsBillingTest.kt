package solutions.tretter.mindmachine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION

@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {
    @get:Rule(order = 0)
    val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION) }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun adStripShowsUntilTheStoreAnswersPaid() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Programs", 5_000)
            compose.onNodeWithText("Ad").assertExists()
        }

        // The next start's BillingManager.start() writes the store's paid answer. A first read of
        // the settings that runs beside that write may keep the old value, so the test waits on
        // the store itself and checks the list on the start after, whose first read sees it.
        BillingManager.StandInStore.noAdsPurchased = true
        ActivityScenario.launch(MainActivity::class.java).use {
            val store = SettingsRepository(ApplicationProvider.getApplicationContext())
            compose.waitUntil(5_000) { runBlocking { store.settings.first().noAds } }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            compose.waitUntilState { vm.ui.value.settings.noAds }
            compose.onNodeWithText("Programs").assertExists()
            compose.onNodeWithText("Ad").assertDoesNotExist()
        }
    }
}
