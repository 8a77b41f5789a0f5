package solutions.tretter.mindmachine.session

private const val MIN_INTERVAL_MS = 50

private const val MAX_INTERVAL_MS = 2000

/**
 * Computes the frame colors of the left/right split flash.
 *
 * One period = 2 × (onMs + offMs), in four phases:
 *  - onMs: left red, right green
 *  - offMs: both sides black
 *  - onMs: left green, right red
 *  - offMs: both sides black
 *
 * onMs and offMs are clamped to 50..2000 ms.
 */
fun computeSplitFlashFrame(frameTimeNanos: Long, flashOnMs: Int, flashOffMs: Int): SplitFlashFrame {
    val onMs = flashOnMs.clampIntervalMs()
    val offMs = flashOffMs.clampIntervalMs()
    val tMs = frameTimeNanos / 1_000_000L
    val cycle = onMs + offMs
    val period = cycle * 2L
    // Clamping keeps period at least 200 ms. For example, on=100 and off=50 give period 300: t
    // 0–99 is red/green, 100–149 black, 150–249 green/red, 250–299 black.
    val t = if (period > 0L) (tMs % period) else 0L

    return when {
        t < onMs -> SplitFlashFrame(left = FlashColor.RED, right = FlashColor.GREEN)
        t < cycle -> SplitFlashFrame(left = FlashColor.BLACK, right = FlashColor.BLACK)
        t < onMs * 2L + offMs -> SplitFlashFrame(left = FlashColor.GREEN, right = FlashColor.RED)
        else -> SplitFlashFrame(left = FlashColor.BLACK, right = FlashColor.BLACK)
    }
}

internal fun Int.clampIntervalMs(): Long = coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS).toLong()
