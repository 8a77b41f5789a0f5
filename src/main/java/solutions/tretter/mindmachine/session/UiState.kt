/*
 * Holds one immutable snapshot of the session screen: settings, the preset and program editing
 * state, and the live run status with its countdowns and errors. As a data class, updates are made
 * with copy(), and equality compares every field.
 */
package solutions.tretter.mindmachine.session

import solutions.tretter.mindmachine.domain.AppSettings
import solutions.tretter.mindmachine.domain.Presets
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.domain.SessionConfig
import solutions.tretter.mindmachine.domain.SessionPreset
import solutions.tretter.mindmachine.domain.toConfig

/**
 * Every program default comes from the first built-in preset, so the editor and the saved
 * signature match and hasUnsavedProgramChanges can start false. first() throws if Presets.builtIn
 * is empty.
 */
data class UiState(
    val settingsLoaded: Boolean = false,
    val settings: AppSettings = AppSettings(),
    val presets: List<SessionPreset> = Presets.builtIn,
    val selectedPreset: SessionPreset = Presets.builtIn.first(),
    val config: SessionConfig = Presets.builtIn.first().toConfig(),
    val userProgramIds: Set<String> = emptySet(),
    val timeline: TimelineEditorState = TimelineProgramFactory.fromPreset(Presets.builtIn.first()),
    val savedProgramName: String = Presets.builtIn.first().name,
    val savedTimelineSignature: TimelineProgramSignature = timelineProgramSignature(
        TimelineProgramFactory.fromPreset(Presets.builtIn.first()),
    ),
    val hasUnsavedProgramChanges: Boolean = false,
    val runtimeState: RuntimeState = RuntimeState.IDLE,
    val lastError: String? = null,
    val remainingSec: Int = 0,
    val preStartCountdown: Int = 0,
    val completed: Boolean = false,
    val interruptionReason: String? = null,
    val timelineRuntimeState: RuntimeParams = RuntimeParams(),
)
