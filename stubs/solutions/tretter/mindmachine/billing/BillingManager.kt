// Stand-in for the app store's billing client. Its store answers that the no-ads purchase is not
// owned; only a test may set StandInStore.noAdsPurchased to make it answer paid.
package solutions.tretter.mindmachine.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import solutions.tretter.mindmachine.data.SettingsRepository

class BillingManager(private val settingsRepository: SettingsRepository) {
    // Restores the purchase state at start-up, as a store connection would.
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            settingsRepository.updateNoAds(StandInStore.noAdsPurchased)
        }
    }

    object StandInStore {
        @Volatile
        var noAdsPurchased = false
    }
}
