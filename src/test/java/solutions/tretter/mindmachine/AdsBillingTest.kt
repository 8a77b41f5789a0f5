package solutions.tretter.mindmachine

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.dataStore
import solutions.tretter.mindmachine.session.MainViewModel
import solutions.tretter.mindmachine.session.SAFETY_VERSION

@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {
    @get:Rule(order = 0)
    val fresh = FreshInstallRule { acknowledgeSafety(SAFETY_VERSION) }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun adStripShowsUntilTheStoreAnswersPaid() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Programs").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Ad").assertExists()
            // The unpaid answer is written in the background; it must land before the paid one.
            runBlocking { context.dataStore.data.first { booleanPreferencesKey("no_ads") in it } }
        }

        BillingManager.StandInStore.noAdsPurchased = true
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            compose.waitUntil(5_000) { vm.ui.value.settings.noAds }
            compose.onNodeWithText("Programs").assertExists()
            compose.onNodeWithText("Ad").assertDoesNotExist()
        }
    }
}
