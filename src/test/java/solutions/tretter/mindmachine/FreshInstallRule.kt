package solutions.tretter.mindmachine

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.data.dataStore
import solutions.tretter.mindmachine.data.programDataStore

/**
 * Starts a test from a fresh install: DataStore keeps one instance per process, so without this a
 * test would see what the one before it stored. [prepare] then writes the settings the test needs
 * before the activity starts (give this rule a lower order than the activity's rule).
 */
class FreshInstallRule(private val prepare: suspend SettingsRepository.() -> Unit = {}) : ExternalResource() {
    override fun before() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.dataStore.edit { it.clear() }
        context.programDataStore.edit { it.clear() }
        BillingManager.StandInStore.noAdsPurchased = false
        SettingsRepository(context).prepare()
    }
}
