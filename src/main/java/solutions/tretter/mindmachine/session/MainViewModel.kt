/*
 * Keeps all screen state for choosing, editing, saving and running timed programs in one UiState
 * flow, and drives a running session. On init, stored settings and user programs are merged with
 * the built-in presets into one sorted list. Edits and a pending selection survive later
 * emissions. Editing setters rewrite config and timeline, then recompute the unsaved-changes flag
 * by comparing a timeline signature and a name against a saved baseline. startSession checks the
 * safety acknowledgement and validation, then runProgram runs a single coroutine: a countdown,
 * then a 50 ms loop that evaluates the timeline and steers the audio engine until the duration is
 * reached. pause, resume and stop coordinate through runJob and elapsedBeforePauseSec.
 */
package solutions.tretter.mindmachine.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import solutions.tretter.mindmachine.audio.BinauralAudioEngine
import solutions.tretter.mindmachine.audio.HeadsetMonitor
import solutions.tretter.mindmachine.billing.BillingManager
import solutions.tretter.mindmachine.data.SettingsRepository
import solutions.tretter.mindmachine.data.UserProgramEntity
import solutions.tretter.mindmachine.data.UserProgramRepository
import solutions.tretter.mindmachine.domain.AppSettings
import solutions.tretter.mindmachine.domain.Presets
import solutions.tretter.mindmachine.domain.RuntimeState
import solutions.tretter.mindmachine.domain.SessionConfig
import solutions.tretter.mindmachine.domain.SessionMode
import solutions.tretter.mindmachine.domain.SessionPreset
import solutions.tretter.mindmachine.domain.toConfig
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.BINAURAL_HZ_MIN
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MAX
import solutions.tretter.mindmachine.session.ParameterRanges.CARRIER_HZ_MIN

/**
 * acknowledgeSafety stores this number, and startSession refuses to start while the stored
 * acknowledged version is lower. Raising it therefore makes every user acknowledge again.
 */
const val SAFETY_VERSION = 1

/**
 * isDirty compares two of these values with !=, so a change in duration, curve granularity, flash
 * sequence or any of the four point lists counts as an edit. Other TimelineEditorState fields are
 * not part of the comparison.
 */
internal fun timelineProgramSignature(timeline: TimelineEditorState): TimelineProgramSignature = TimelineProgramSignature(
    timeline.durationSec,
    timeline.curveGranularitySec,
    timeline.flashSequence,
    timeline.visualLeft.points,
    timeline.visualRight.points,
    timeline.audioLeft.points,
    timeline.audioRight.points
)

/**
 * True when the timeline signature differs or the names differ after trimming. For example, "Focus
 * " against a saved "Focus" counts as unchanged.
 */
private fun isDirty(
    currentProgramName: String,
    currentTimeline: TimelineEditorState,
    savedProgramName: String,
    savedTimelineSignature: TimelineProgramSignature
): Boolean = timelineProgramSignature(currentTimeline) != savedTimelineSignature ||
    currentProgramName.trim() != savedProgramName.trim()

class MainViewModel(
    internal val settingsRepository: SettingsRepository,
    internal val userProgramRepository: UserProgramRepository,
    private val headsetMonitor: HeadsetMonitor,
    private val audioEngine: BinauralAudioEngine,
    private val billingManager: BillingManager,
) : ViewModel() {
    // The single source of UI state. Every change goes through update, which applies its lambda
    // atomically to the latest value, so the collector, the run loop and the setters do not
    // overwrite each other.
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // The one session coroutine. runProgram cancels any previous job before launching, so at most
    // one loop drives the audio engine.
    private var runJob: Job? = null
    // The position in seconds where resume restarts. The run loop updates it each tick, and it is
    // reset to 0 on start, stop, completion and program selection.
    private var elapsedBeforePauseSec: Float = 0f
    // The latest merged program list from the init collector, used for timeline lookup, sort
    // orders and untitled names. It is empty until the first emission.
    private var cachedPrograms: List<UserProgramEntity> = emptyList()

    init {
        billingManager.start()
        viewModelScope.launch {
            // Runs in its own coroutine, so the collector below does not wait for the defaults to
            // be written.
            settingsRepository.ensureFirstRunDefaults()
        }
        viewModelScope.launch {
            // combine emits once both flows have produced a value, then again whenever either one
            // changes.
            combine(settingsRepository.settings, userProgramRepository.userPrograms) { settings, userPrograms ->
                settings to userPrograms
            }.collect { (settings, userPrograms) ->
                val userProgramIds = userPrograms.map { it.id }.toSet()
                // Built-in programs, replaced by the stored copy where the user has edited one
                val canonicalPrograms = Presets.builtIn.map { preset ->
                    userPrograms.firstOrNull { it.id == preset.id }
                        ?: UserProgramEntity(
                            id = preset.id,
                            name = preset.name,
                            description = preset.description,
                            timeline = TimelineProgramFactory.fromPreset(preset),
                            sortOrder = preset.sortOrder,
                        )
                }
                // Stored programs whose ids are not built-in are appended after the built-ins. An
                // edited built-in therefore appears once, through its stored copy, and the whole
                // list is ordered by sortOrder.
                val allPrograms = (canonicalPrograms + userPrograms.filterNot { entity ->
                    Presets.builtIn.any { builtIn -> builtIn.id == entity.id }
                }).sortedBy { it.sortOrder }
                cachedPrograms = allPrograms
                // isUserProgram is true for every stored id, including edited built-ins.
                val allPresets = allPrograms.map {
                    TimelineProgramFactory.toPreset(
                        id = it.id,
                        name = it.name,
                        description = it.description,
                        timeline = it.timeline,
                        sortOrder = it.sortOrder,
                        isUserProgram = it.id in userProgramIds,
                    )
                }

                _ui.update { current ->
                    val selectedId = settings.lastPresetId ?: current.selectedPreset.id
                    // The selection falls back in order: the last preset saved in settings, then
                    // the current selection, then the first program in the list.
                    val selected = allPresets.firstOrNull { it.id == selectedId } ?: allPresets.first()
                    // When the selection is unchanged after the first load, the current config,
                    // timeline and saved baseline are kept. Without this, every settings emission
                    // would replace the user's unsaved edits with the stored timeline.
                    val sameAsCurrent = current.settingsLoaded && selected.id == current.selectedPreset.id
                    val loadedTimeline = if (sameAsCurrent) current.timeline else timelineForProgramId(selected.id, allPrograms)
                    val loadedProgramName = if (sameAsCurrent) current.savedProgramName else selected.name
                    val loadedSignature = if (sameAsCurrent) current.savedTimelineSignature else timelineProgramSignature(loadedTimeline)
                    // The config mode is forced to AUDIO_VISUAL on every emission, even when
                    // sameAsCurrent holds. A mode chosen with setMode is therefore replaced
                    // whenever settings or programs change.
                    current.copy(
                        settingsLoaded = true,
                        settings = settings,
                        presets = allPresets,
                        selectedPreset = selected,
                        config = (if (sameAsCurrent) current.config else selected.toConfig()).copy(mode = SessionMode.AUDIO_VISUAL),
                        userProgramIds = userProgramIds,
                        timeline = loadedTimeline,
                        savedProgramName = loadedProgramName,
                        savedTimelineSignature = loadedSignature,
                        hasUnsavedProgramChanges = isDirty(
                            currentProgramName = selected.name,
                            currentTimeline = loadedTimeline,
                            savedProgramName = loadedProgramName,
                            savedTimelineSignature = loadedSignature,
                        ),
                    )
                }
            }
        }
    }

    // Persists SAFETY_VERSION as the acknowledged version. The updated settings reach UiState
    // through the init collector.
    fun acknowledgeSafety() = viewModelScope.launch {
        settingsRepository.acknowledgeSafety(SAFETY_VERSION)
    }

    fun choosePreset(id: String) {
        applyPresetSelection(id)
    }

    // An unknown id leaves the current selection in place, and the session then starts with
    // whatever was selected. Returns false when startSession refuses.
    fun startSessionFromProgramSelection(id: String): Boolean {
        applyPresetSelection(id)
        return startSession()
    }

    // The draft exists only in UiState until saveCurrentProgram stores it. It gets a "user-"
    // prefixed random id and a 20-minute default timeline. Its baseline is set to that timeline,
    // so it starts clean.
    fun createNewProgramDraft() {
        val id = "user-${UUID.randomUUID()}"
        val name = nextUntitledName()
        val timeline = TimelineEditorState.default(20 * 60)
        val preset = TimelineProgramFactory.toPreset(
            id = id,
            name = name,
            description = "Custom program",
            timeline = timeline,
            sortOrder = nextSortOrder(),
            isUserProgram = true,
        )
        _ui.update {
            it.copy(
                selectedPreset = preset,
                config = preset.toConfig(SessionMode.AUDIO_VISUAL).copy(flashSequence = timeline.flashSequence),
                timeline = timeline,
                savedProgramName = name,
                savedTimelineSignature = timelineProgramSignature(timeline),
                hasUnsavedProgramChanges = false,
                lastError = null,
            )
        }
    }

    // A blank or whitespace-only name is rejected with a message and nothing is stored. On success
    // the program is upserted, remembered as the last preset, and the confirmation text is placed
    // in lastError.
    fun saveCurrentProgram(name: String) = viewModelScope.launch {
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            _ui.update { it.copy(lastError = "Enter a name before saving.") }
            return@launch
        }
        val state = _ui.value
        val programId = state.selectedPreset.id
        // An existing program keeps its position. For example, saving an edited built-in reuses
        // the built-in's sortOrder, so the stored copy replaces it in place. A new draft is placed
        // after everything else.
        val existingSortOrder = cachedPrograms.firstOrNull { it.id == programId }?.sortOrder
            ?: nextSortOrder()
        val entity = UserProgramEntity(
            id = programId,
            name = trimmed,
            description = "Custom program",
            timeline = state.timeline,
            sortOrder = existingSortOrder,
        )
        userProgramRepository.upsert(entity)
        settingsRepository.updateLastPreset(programId)
        _ui.update {
            val preset = TimelineProgramFactory.toPreset(
                id = programId,
                name = trimmed,
                description = "Custom program",
                timeline = it.timeline,
                sortOrder = existingSortOrder,
                isUserProgram = true,
            )
            // Moving the baseline to the current timeline and name clears
            // hasUnsavedProgramChanges.
            it.copy(
                selectedPreset = preset,
                savedProgramName = trimmed,
                savedTimelineSignature = timelineProgramSignature(it.timeline),
                hasUnsavedProgramChanges = false,
                lastError = "Saved \"$trimmed\"",
            )
        }
    }

    // When the deleted program was selected, selection moves to the first other program in
    // presets, or to the first built-in if there is none. The fallback is also persisted as the
    // last preset. Deleting an edited built-in lets the collector rebuild it from its preset.
    fun deleteProgram(id: String) = viewModelScope.launch {
        userProgramRepository.delete(id)
        if (_ui.value.selectedPreset.id == id) {
            val fallback = _ui.value.presets.firstOrNull { it.id != id } ?: Presets.builtIn.first()
            settingsRepository.updateLastPreset(fallback.id)
            _ui.update {
                val timeline = timelineForProgramId(fallback.id, cachedPrograms)
                it.copy(
                    selectedPreset = fallback,
                    config = fallback.toConfig(SessionMode.AUDIO_VISUAL).copy(flashSequence = timeline.flashSequence),
                    timeline = timeline,
                    savedProgramName = fallback.name,
                    savedTimelineSignature = timelineProgramSignature(timeline),
                    hasUnsavedProgramChanges = false,
                    lastError = null,
                )
            }
        }
    }

    // Mode is not part of the signature, so changing it never marks the program dirty.
    fun setMode(mode: SessionMode) {
        _ui.update { it.copy(config = it.config.copy(mode = mode), lastError = null) }
    }

    fun setDurationSec(seconds: Int) {
        _ui.update {
            // Same 1..60 minute bounds as the slider. For example, 30 becomes 60 and 5000 becomes
            // 3600.
            val durationSec = seconds.coerceIn(60, 60 * 60)
            val timeline = it.timeline.setDurationSec(durationSec)
            it.copy(
                config = it.config.copy(durationSec = durationSec),
                timeline = timeline,
                hasUnsavedProgramChanges = isDirty(
                    currentProgramName = it.selectedPreset.name,
                    currentTimeline = timeline,
                    savedProgramName = it.savedProgramName,
                    savedTimelineSignature = it.savedTimelineSignature,
                ),
                lastError = null,
            )
        }
    }

    fun setCurveGranularitySec(seconds: Int) {
        _ui.update {
            // Only the timeline and the dirty flag change; the config is left as it was.
            val timeline = it.timeline.setCurveGranularitySec(seconds)
            it.copy(
                timeline = timeline,
                hasUnsavedProgramChanges = isDirty(
                    currentProgramName = it.selectedPreset.name,
                    currentTimeline = timeline,
                    savedProgramName = it.savedProgramName,
                    savedTimelineSignature = it.savedTimelineSignature,
                ),
                lastError = null,
            )
        }
    }

    fun updateTimeline(newState: TimelineEditorState) {
        _ui.update {
            // The config duration is clamped to 60..3600 s, while the timeline is stored exactly
            // as given. runProgram reads its duration from the timeline.
            it.copy(
                timeline = newState,
                config = it.config.copy(
                    durationSec = newState.durationSec.coerceIn(60, 60 * 60),
                    flashSequence = newState.flashSequence,
                ),
                hasUnsavedProgramChanges = isDirty(
                    currentProgramName = it.selectedPreset.name,
                    currentTimeline = newState,
                    savedProgramName = it.savedProgramName,
                    savedTimelineSignature = it.savedTimelineSignature,
                ),
                lastError = null,
            )
        }
    }

    fun setFlashIntervalMs(value: Int) {
        // The 50..2000 ms bounds match FLASH_INTERVAL_MS_MIN and FLASH_INTERVAL_MS_MAX.
        _ui.update { it.copy(config = it.config.copy(flashIntervalMs = value.coerceIn(50, 2000)), lastError = null) }
    }

    fun setMonochromeFlashMode(value: Boolean) {
        _ui.update { it.copy(config = it.config.copy(monochromeFlashMode = value), lastError = null) }
    }

    fun setCarrier(value: Float) {
        _ui.update { it.copy(config = it.config.copy(carrierFrequencyHz = value.coerceIn(CARRIER_HZ_MIN, CARRIER_HZ_MAX)), lastError = null) }
    }

    fun setDifference(value: Float) {
        _ui.update { it.copy(config = it.config.copy(binauralDifferenceHz = value.coerceIn(BINAURAL_HZ_MIN, BINAURAL_HZ_MAX)), lastError = null) }
    }

    // This and the following update functions only write to the repository. UiState picks up each
    // change later through the settings flow in init.
    fun updateCountdownSeconds(seconds: Int) = viewModelScope.launch {
        settingsRepository.updateCountdownSeconds(seconds)
    }

    fun updateForceAudioWithoutHeadphones(value: Boolean) = viewModelScope.launch {
        settingsRepository.updateForceAudioWithoutHeadphones(value)
    }

    fun updateShowImmersiveProgressBar(value: Boolean) = viewModelScope.launch {
        settingsRepository.updateShowImmersiveProgressBar(value)
    }

    fun updateShowImmersiveStopButton(value: Boolean) = viewModelScope.launch {
        settingsRepository.updateShowImmersiveStopButton(value)
    }

    fun updatePreferLowestRefreshRate(value: Boolean) = viewModelScope.launch {
        settingsRepository.updatePreferLowestRefreshRate(value)
    }

    fun updateMonochromeFlashMode(value: Boolean) = viewModelScope.launch {
        settingsRepository.updateMonochromeFlashMode(value)
    }

    fun updateImmersiveBrightnessPercent(value: Int) = viewModelScope.launch {
        settingsRepository.updateImmersiveBrightnessPercent(value)
    }

    fun startSession(): Boolean {
        val state = _ui.value
        // SAFETY_VERSION matches what acknowledgeSafety stores. Any later start always begins at
        // 0 s with a countdown.
        if (!state.settings.safetyAcknowledged || state.settings.safetyAcknowledgedVersion < SAFETY_VERSION) {
            _ui.update { it.copy(lastError = "You must acknowledge safety before starting sessions.") }
            return false
        }
        // A non-null result is a user-facing message, shown through lastError.
        val error = SessionValidator.validate(state.config)
        if (error != null) {
            _ui.update { it.copy(lastError = error) }
            return false
        }
        elapsedBeforePauseSec = 0f
        runProgram(startElapsedSec = 0f, includeCountdown = true)
        return true
    }

    // Only a RUNNING session can be paused, so a call during the countdown is ignored. A non-null
    // reason produces INTERRUPTED with that reason stored.
    fun pause(reason: String? = null) {
        if (_ui.value.runtimeState != RuntimeState.RUNNING) return
        // This replaces the loop's exact position with one derived from remainingSec. For example,
        // an elapsed 179.3 s of 600 gives remaining 420, so the session resumes at 180 s.
        elapsedBeforePauseSec = currentElapsedSec()
        runJob?.cancel()
        audioEngine.stop()
        _ui.update {
            it.copy(
                runtimeState = if (reason == null) RuntimeState.PAUSED else RuntimeState.INTERRUPTED,
                interruptionReason = reason,
            )
        }
    }

    fun resume() {
        val state = _ui.value
        if (state.runtimeState != RuntimeState.PAUSED && state.runtimeState != RuntimeState.INTERRUPTED) return
        // Every resume runs the countdown again from the saved position.
        runProgram(startElapsedSec = elapsedBeforePauseSec, includeCountdown = true)
    }

    // An explicit stop ends in STOPPED with completed = true. A natural end ends in COMPLETED with
    // completed = false.
    fun stop() {
        runJob?.cancel()
        audioEngine.stop()
        elapsedBeforePauseSec = 0f
        _ui.update {
            it.copy(
                runtimeState = RuntimeState.STOPPED,
                completed = true,
            )
        }
    }

    fun switchToVisualOnlyAndResume() {
        // The setting is cleared in UiState right away, so the resume below already sees it. The
        // repository write in the following coroutine may finish later.
        _ui.update {
            it.copy(
                settings = it.settings.copy(forceAudioWithoutHeadphones = false),
                lastError = null,
            )
        }
        viewModelScope.launch {
            settingsRepository.updateForceAudioWithoutHeadphones(false)
        }
        // After this, audio plays only when a stereo headset is available.
        resume()
    }

    override fun onCleared() {
        // viewModelScope is cancelled with the ViewModel, which ends runJob; the engine still has
        // to be stopped explicitly.
        audioEngine.stop()
        super.onCleared()
    }

    private fun runProgram(startElapsedSec: Float, includeCountdown: Boolean) {
        runJob?.cancel()
        runJob = viewModelScope.launch {
            // The timeline is captured once, so edits made while the session runs do not affect
            // it.
            val timeline = _ui.value.timeline
            val duration = timeline.durationSec
            var runtimeElapsedSec = startElapsedSec.coerceIn(0f, duration.toFloat())
            if (includeCountdown) {
                // The countdown length is limited to 0..10 s. With 0 the loop body never runs and
                // the session goes straight to RUNNING.
                val preStartSeconds = _ui.value.settings.countdownSeconds.coerceIn(0, 10)
                for (count in preStartSeconds downTo 1) {
                    _ui.update {
                        it.copy(
                            runtimeState = RuntimeState.COUNTDOWN,
                            remainingSec = (duration - runtimeElapsedSec.toInt()).coerceAtLeast(0),
                            preStartCountdown = count,
                            completed = false,
                            interruptionReason = null,
                            timelineRuntimeState = TimelineRuntimeEvaluator.evaluate(
                                timeline,
                                runtimeElapsedSec,
                            ),
                        )
                    }
                    // The delay can be cancelled, so stop or a new runProgram ends the countdown
                    // immediately.
                    delay(1000)
                }
            }

            val runtimeState = TimelineRuntimeEvaluator.evaluate(timeline, runtimeElapsedSec)
            _ui.update {
                it.copy(
                    runtimeState = RuntimeState.RUNNING,
                    lastError = null,
                    preStartCountdown = 0,
                    remainingSec = (duration - runtimeElapsedSec.toInt()).coerceAtLeast(0),
                    completed = false,
                    interruptionReason = null,
                    timelineRuntimeState = runtimeState,
                )
            }
            // Audio starts at the curve values for the start position, but only if forced or a
            // headset is present.
            var audioStarted = if (shouldPlayAudio(_ui.value.settings, headsetMonitor.isStereoHeadsetAvailable)) {
                audioEngine.start(carrierHz = runtimeState.carrierHz, binauralHz = runtimeState.binauralHz)
                true
            } else {
                false
            }

            // Elapsed time comes from the wall clock, not from counting ticks, so delays do not
            // add up. For example, a base of 180 s plus 2500 ms gives 182.5 s.
            val sessionStartMs = System.currentTimeMillis()
            val baseElapsedSec = runtimeElapsedSec
            while (true) {
                delay(50)
                runtimeElapsedSec = baseElapsedSec + (System.currentTimeMillis() - sessionStartMs) / 1000f
                elapsedBeforePauseSec = runtimeElapsedSec.coerceAtMost(duration.toFloat())
                // Rounding up makes the remaining time drop as soon as a second begins. For
                // example, 0.2 s elapsed of 600 shows 599.
                val elapsedSecInt = ceil(elapsedBeforePauseSec).toInt()
                val remaining = (duration - elapsedSecInt).coerceAtLeast(0)
                val state = _ui.value
                val shouldPlay = shouldPlayAudio(
                    settings = state.settings,
                    headsetAvailable = headsetMonitor.isStereoHeadsetAvailable,
                )
                val runtimeCurve = TimelineRuntimeEvaluator.evaluate(timeline, elapsedBeforePauseSec)
                _ui.update {
                    it.copy(
                        remainingSec = remaining,
                        timelineRuntimeState = runtimeCurve,
                    )
                }
                // Audio is re-checked every tick. It starts when a headset appears or audio is
                // forced, follows the curve while playing, and stops once neither condition holds.
                if (shouldPlay) {
                    if (!audioStarted) {
                        audioEngine.start(
                            carrierHz = runtimeCurve.carrierHz,
                            binauralHz = runtimeCurve.binauralHz,
                        )
                        audioStarted = true
                    } else {
                        audioEngine.setFrequencies(
                            carrierHz = runtimeCurve.carrierHz,
                            binauralHz = runtimeCurve.binauralHz,
                        )
                    }
                } else if (audioStarted) {
                    audioEngine.stop()
                    audioStarted = false
                }

                // The break uses the unclamped elapsed time, so the loop ends on the first tick at
                // or past the duration.
                if (runtimeElapsedSec >= duration) break
            }

            // Completion stops audio and resets the resume position, so a later resume would start
            // from 0.
            audioEngine.stop()
            elapsedBeforePauseSec = 0f
            _ui.update { it.copy(runtimeState = RuntimeState.COMPLETED, remainingSec = 0, completed = false) }
        }
    }

    // Audio plays when the user forces it or a stereo headset is available.
    private fun shouldPlayAudio(settings: AppSettings, headsetAvailable: Boolean): Boolean {
        return settings.forceAudioWithoutHeadphones || headsetAvailable
    }

    private fun applyPresetSelection(id: String) {
        // An id not in presets changes nothing and persists nothing.
        val preset = _ui.value.presets.firstOrNull { it.id == id } ?: return
        _ui.update {
            val config = preset.toConfig(SessionMode.AUDIO_VISUAL)
            val timeline = timelineForProgramId(preset.id, cachedPrograms)
            it.copy(
                selectedPreset = preset,
                config = config.copy(
                    durationSec = config.durationSec.coerceIn(60, 60 * 60),
                    flashSequence = timeline.flashSequence,
                ),
                timeline = timeline,
                savedProgramName = preset.name,
                savedTimelineSignature = timelineProgramSignature(timeline),
                hasUnsavedProgramChanges = false,
                lastError = null,
            )
        }
        // Clearing this prevents a paused position from carrying over into a newly selected
        // program.
        elapsedBeforePauseSec = 0f
        viewModelScope.launch {
            settingsRepository.updateLastPreset(id)
        }
    }

    private fun currentElapsedSec(): Float {
        val state = _ui.value
        // The duration is kept at least 1 s, and the result lies in 0..duration.
        val duration = state.timeline.durationSec.toFloat().coerceAtLeast(1f)
        return (duration - state.remainingSec.toFloat()).coerceIn(0f, duration)
    }

    // Looks first in the given program list, then among the built-in presets, and finally falls
    // back to a default timeline.
    private fun timelineForProgramId(programId: String, programs: List<UserProgramEntity>): TimelineEditorState {
        programs.firstOrNull { it.id == programId }?.timeline?.let { return it }
        Presets.builtIn.firstOrNull { it.id == programId }?.let { return TimelineProgramFactory.fromPreset(it) }
        return TimelineEditorState.default()
    }

    private fun nextSortOrder(): Int {
        // Ids start after 999. An empty cache gives 1000, and otherwise the result is the highest
        // existing sortOrder plus 1.
        return (cachedPrograms.maxOfOrNull { it.sortOrder } ?: 999) + 1
    }

    private fun nextUntitledName(): String {
        // The comparison ignores case. For example, existing names "custom 1" and "Custom 2" lead
        // to "Custom 3".
        val existing = cachedPrograms.map { it.name.lowercase(Locale.ROOT) }.toSet()
        var index = 1
        while (true) {
            val candidate = "Custom $index"
            if (candidate.lowercase(Locale.ROOT) !in existing) return candidate
            index += 1
        }
    }

    class Factory(
        private val settingsRepository: SettingsRepository,
        private val userProgramRepository: UserProgramRepository,
        private val headsetMonitor: HeadsetMonitor,
        private val audioEngine: BinauralAudioEngine,
        private val billingManager: BillingManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a MainViewModel from the injected dependencies for any requested modelClass,
            // and casts it to T unchecked.
            return MainViewModel(
                settingsRepository = settingsRepository,
                userProgramRepository = userProgramRepository,
                headsetMonitor = headsetMonitor,
                audioEngine = audioEngine,
                billingManager = billingManager,
            ) as T
        }
    }
}
