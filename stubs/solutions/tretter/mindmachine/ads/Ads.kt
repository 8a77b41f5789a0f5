// Stand-in for the ad network's banner and interstitial: no ads are fetched or shown here. The
// banner is a plain placeholder strip and the interstitial finishes at once.
package solutions.tretter.mindmachine.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import solutions.tretter.mindmachine.BuildConfig

@Composable
fun AdBanner(modifier: Modifier = Modifier, enabled: Boolean) {
    if (!enabled || BuildConfig.DEBUG_AD_FREE) return
    Box(
        modifier = modifier.height(50.dp).background(Color(0xFF455A64)),
        contentAlignment = Alignment.Center,
    ) {
        Text("Ad", color = Color.White)
    }
}

class InterstitialController {
    // There is no ad to show, so the caller goes on at once.
    fun show(onDone: () -> Unit) {
        onDone()
    }
}

@Composable
fun rememberInterstitialController(enabled: Boolean): InterstitialController? =
    remember(enabled) { if (enabled && !BuildConfig.DEBUG_AD_FREE) InterstitialController() else null }
