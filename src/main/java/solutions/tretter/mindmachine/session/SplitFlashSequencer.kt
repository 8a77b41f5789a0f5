package solutions.tretter.mindmachine.session

/**
 * Cycles through four phases: red/green on, off, green/red on, off. Even phases last onMs and odd
 * phases last offMs.
 */
class SplitFlashSequencer(
    startTimeNanos: Long,
    flashOnMs: Int,
    flashOffMs: Int
) {
    private var phase = 0
    private var onMs = flashOnMs.clampIntervalMs()
    private var offMs = flashOffMs.clampIntervalMs()
    /**
     * Pending values start equal to the current ones, so boundaries change nothing until
     * updateIntervals is called.
     */
    private var pendingOnMs = onMs
    private var pendingOffMs = offMs
    private var phaseStartNanos = startTimeNanos

    /**
     * Updates the flash on/off durations, deferring changes until the next phase boundary.
     *
     * Values are clamped to the valid interval range before being applied.
     *
     * @param flashOnMs The flash "on" duration in milliseconds; will be clamped to the allowed interval.
     * @param flashOffMs The flash "off" duration in milliseconds; will be clamped to the allowed interval.
     */
    fun updateIntervals(flashOnMs: Int, flashOffMs: Int) {
        pendingOnMs = flashOnMs.clampIntervalMs()
        pendingOffMs = flashOffMs.clampIntervalMs()
    }

    /**
     * Advances the sequencer to the specified frame time and returns the split flash frame for the current phase.
     *
     * If `frameTimeNanos` is earlier than the current phase start, the sequencer resets its phase and start time.
     * The method will advance the internal phase across as many full phase durations as fit into the elapsed time,
     * applying any pending interval updates at phase boundaries, and then returns the color frame corresponding
     * to the resulting phase.
     *
     * @param frameTimeNanos The monotonic frame timestamp in nanoseconds used to determine current phase and elapsed time.
     * @return The `SplitFlashFrame` representing colors for left and right sides for the resolved phase.
     */
    fun frameAt(frameTimeNanos: Long): SplitFlashFrame {
        // A timestamp earlier than the phase start restarts the cycle at phase 0, which keeps the
        // elapsed time non-negative.
        if (frameTimeNanos < phaseStartNanos) {
            phaseStartNanos = frameTimeNanos
            phase = 0
        }
        // Catches up across skipped phases. With 167/167 ms and 500 ms elapsed, it advances two
        // phases (334 ms) and lands in phase 2.
        while (frameTimeNanos - phaseStartNanos >= currentPhaseDurationNanos()) {
            phaseStartNanos += currentPhaseDurationNanos()
            phase = (phase + 1) % 4
            // Runs after the phase changes, so a pending duration applies to the phase just
            // entered: on values take effect entering an on phase, off values entering an off
            // phase.
            applyPendingIfBoundary()
        }
        return frameForPhase(phase)
    }

    private fun applyPendingIfBoundary() {
        if (phase == 0 || phase == 2) {
            onMs = pendingOnMs
        } else {
            offMs = pendingOffMs
        }
    }

    private fun currentPhaseDurationNanos(): Long {
        val durationMs = if (phase == 0 || phase == 2) onMs else offMs
        // The Long literal makes this product a Long.
        return durationMs * 1_000_000L
    }

    private fun frameForPhase(phase: Int): SplitFlashFrame =
        when (phase) {
            0 -> SplitFlashFrame(left = FlashColor.RED, right = FlashColor.GREEN)
            1 -> SplitFlashFrame(left = FlashColor.BLACK, right = FlashColor.BLACK)
            2 -> SplitFlashFrame(left = FlashColor.GREEN, right = FlashColor.RED)
            else -> SplitFlashFrame(left = FlashColor.BLACK, right = FlashColor.BLACK)
        }
}
