package solutions.tretter.mindmachine.session

private const val MIN_INTERVAL_MS = 50

private const val MAX_INTERVAL_MS = 2000

/**
 * L/R split-flash のフレーム色を計算する。
 *
 * 1周期 = 2 × (onMs + offMs) の4フェーズ:
 *  - onMs: 左=赤, 右=緑
 *  - offMs: 左右とも黒
 *  - onMs: 左=緑, 右=赤
 *  - offMs: 左右とも黒
 *
 * onMs / offMs は 50..2000ms にクランプされる。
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
