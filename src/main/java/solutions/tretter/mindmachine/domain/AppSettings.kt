/*
 * Holds the user's preferences as one immutable value. The defaults describe a first run: safety
 * not yet acknowledged, a five-second countdown, half brightness and no last preset.
 */
package solutions.tretter.mindmachine.domain

data class AppSettings(
    val safetyAcknowledged: Boolean = false,
    val safetyAcknowledgedVersion: Int = 0,
    val countdownSeconds: Int = 5,
    val forceAudioWithoutHeadphones: Boolean = false,
    val showImmersiveProgressBar: Boolean = true,
    val showImmersiveStopButton: Boolean = true,
    val preferLowestRefreshRate: Boolean = true,
    val monochromeFlashMode: Boolean = false,
    val immersiveBrightnessPercent: Int = 50,
    val lastPresetId: String? = null,
    val noAds: Boolean = false,
)
