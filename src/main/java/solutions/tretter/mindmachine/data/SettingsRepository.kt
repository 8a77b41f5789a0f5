/*
 * Stores the app's settings in a Preferences DataStore and publishes them as a Flow of
 * AppSettings. Each read fills missing keys with defaults and clamps brightness. Each writer
 * changes its keys inside one DataStore edit transaction. The countdown is read from a numeric key
 * first, with a legacy string key as fallback.
 */
package solutions.tretter.mindmachine.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import solutions.tretter.mindmachine.domain.AppSettings

/**
 * The delegate yields one DataStore for this file name, so every SettingsRepository reads and
 * writes the same store.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "mindmachine_settings")

class SettingsRepository(private val context: Context) {
    private object Keys {
        val safetyAcknowledged = booleanPreferencesKey("safety_ack")
        /**
         * Written together with the flag by acknowledgeSafety, and read as 0 when absent.
         */
        val safetyVersion = intPreferencesKey("safety_version")
        // Legacy key for previous enum-based setting (read as a fallback)
        val countdownPref = stringPreferencesKey("countdown_pref")
        val countdownSeconds = intPreferencesKey("countdown_seconds")
        val forceAudioWithoutHeadphones = booleanPreferencesKey("force_audio_without_headphones")
        val showImmersiveProgressBar = booleanPreferencesKey("show_immersive_progress_bar")
        val showImmersiveStopButton = booleanPreferencesKey("show_immersive_stop_button")
        val preferLowestRefreshRate = booleanPreferencesKey("prefer_lowest_refresh_rate")
        val monochromeFlashMode = booleanPreferencesKey("monochrome_flash_mode")
        val immersiveBrightnessPercent = intPreferencesKey("immersive_brightness_percent")
        val lastPresetId = stringPreferencesKey("last_preset")
        val noAds = booleanPreferencesKey("no_ads")
    }

    // Every DataStore change re-runs this mapping over the full snapshot. Defaults for absent keys
    // live here, and ensureFirstRunDefaults writes the same values: 50 brightness, lowest refresh
    // rate on, stop button on.
    val settings: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        val acknowledged = prefs[Keys.safetyAcknowledged] ?: false
        val version = prefs[Keys.safetyVersion] ?: 0

        // Prefer new numeric key; fallback to legacy string enum
        val seconds: Int = prefs[Keys.countdownSeconds]
            ?: legacyCountdownStringToSeconds(prefs[Keys.countdownPref])
            ?: 5

        val forceAudioWithoutHeadphones = prefs[Keys.forceAudioWithoutHeadphones] ?: false
        val showProgress = prefs[Keys.showImmersiveProgressBar] ?: true
        val showStop = prefs[Keys.showImmersiveStopButton] ?: true
        val preferLowest = prefs[Keys.preferLowestRefreshRate] ?: true
        val monochrome = prefs[Keys.monochromeFlashMode] ?: false
        // The read is clamped as well as the write, so a stored 150 comes back as 100 and a stored
        // 0 comes back as 5.
        val brightness = (prefs[Keys.immersiveBrightnessPercent] ?: 50).coerceIn(5, 100)
        // This stays null until updateLastPreset is first called, because it has no default.
        val lastPreset = prefs[Keys.lastPresetId]
        val noAds = prefs[Keys.noAds] ?: false

        AppSettings(
            safetyAcknowledged = acknowledged,
            safetyAcknowledgedVersion = version,
            countdownSeconds = seconds,
            forceAudioWithoutHeadphones = forceAudioWithoutHeadphones,
            showImmersiveProgressBar = showProgress,
            showImmersiveStopButton = showStop,
            preferLowestRefreshRate = preferLowest,
            monochromeFlashMode = monochrome,
            immersiveBrightnessPercent = brightness,
            lastPresetId = lastPreset,
            noAds = noAds,
        )
    }

    // This writes only keys that are absent, so values the user already chose survive and a second
    // call changes nothing.
    suspend fun ensureFirstRunDefaults() {
        context.dataStore.edit { prefs ->
            if (prefs[Keys.immersiveBrightnessPercent] == null) prefs[Keys.immersiveBrightnessPercent] = 50
            if (prefs[Keys.preferLowestRefreshRate] == null) prefs[Keys.preferLowestRefreshRate] = true
            if (prefs[Keys.showImmersiveStopButton] == null) prefs[Keys.showImmersiveStopButton] = true
        }
    }

    // Both keys are set in one edit, so readers never see the flag without its version.
    suspend fun acknowledgeSafety(version: Int) {
        context.dataStore.edit { prefs ->
            prefs[Keys.safetyAcknowledged] = true
            prefs[Keys.safetyVersion] = version
        }
    }

    // The value is clamped to 0..10, so 15 is stored as 10 and -3 as 0. Once this key exists, the
    // legacy string key is no longer consulted on read, though it is not removed.
    suspend fun updateCountdownSeconds(value: Int) = context.dataStore.edit { prefs ->
        val clamped = value.coerceIn(0, 10)
        prefs[Keys.countdownSeconds] = clamped
    }

    suspend fun updateForceAudioWithoutHeadphones(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.forceAudioWithoutHeadphones] = value
    }

    suspend fun updateShowImmersiveProgressBar(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.showImmersiveProgressBar] = value
    }

    suspend fun updateShowImmersiveStopButton(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.showImmersiveStopButton] = value
    }

    suspend fun updatePreferLowestRefreshRate(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.preferLowestRefreshRate] = value
    }

    suspend fun updateMonochromeFlashMode(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.monochromeFlashMode] = value
    }

    // This uses the same 5..100 range as the read path, so 3 is stored as 5.
    suspend fun updateImmersiveBrightnessPercent(value: Int) = context.dataStore.edit { prefs ->
        prefs[Keys.immersiveBrightnessPercent] = value.coerceIn(5, 100)
    }

    suspend fun updateLastPreset(id: String) = context.dataStore.edit { prefs ->
        prefs[Keys.lastPresetId] = id
    }

    suspend fun updateNoAds(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.noAds] = value
    }

    // This maps the old enum names to seconds. For example, "TEN" gives 10, while an unknown
    // string or null gives null, which makes the settings flow use 5.
    private fun legacyCountdownStringToSeconds(raw: String?): Int? {
        return when (raw) {
            "OFF" -> 0
            "FIVE" -> 5
            "TEN" -> 10
            else -> null
        }
    }
}
