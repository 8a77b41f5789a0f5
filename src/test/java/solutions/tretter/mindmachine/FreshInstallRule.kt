package solutions.tretter.mindmachine

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.data.dataStore
import solutions.tretter.mindmachine.data.programDataStore

/**
 * Starts a test from a fresh install: DataStore keeps one instance per process, so without this a
 * test would see what the one before it stored. The store then holds what the app's first start
 * writes (first-run defaults, the unpaid store answer): written again by the app they change
 * nothing, so no late emission resets what a test has set. [prepare] then writes the settings the
 * test needs before the activity starts (give this rule a lower order than the activity's rule).
 */
class FreshInstallRule(private val prepare: suspend SettingsRepository.() -> Unit = {}) : ExternalResource() {
    override fun before() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.dataStore.edit { it.clear() }
        context.programDataStore.edit { it.clear() }
        BillingManager.StandInStore.noAdsPurchased = false
        SettingsRepository(context).run {
            ensureFirstRunDefaults()
            updateNoAds(false)
            prepare()
        }
    }
}

/**
 * Waits until [condition] on the view model holds. Reading the state alone lets nothing run, so the
 * main looper is run before each read: DataStore's answers reach the view model through it.
 */
fun ComposeTestRule.waitUntilState(timeoutMillis: Long = 5_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
