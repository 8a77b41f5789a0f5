package solutions.tretter.mindmachine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.billing.BillingManager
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

        BillingManager.StandInStore.noAdsPurchased = true
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            compose.waitUntilState { vm.ui.value.settings.noAds }
            compose.onNodeWithText("Programs").assertExists()
            compose.onNodeWithText("Ad").assertDoesNotExist()
        }
    }
}
