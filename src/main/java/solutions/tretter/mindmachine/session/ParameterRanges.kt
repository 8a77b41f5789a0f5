package solutions.tretter.mindmachine.session

/**
 * Fixed bounds for frequencies in Hz and intervals in milliseconds. MainViewModel uses the carrier
 * and binaural bounds to clamp its setters.
 */
object ParameterRanges {
    const val CARRIER_HZ_MIN = 200f
    const val CARRIER_HZ_MAX = 1200f
    const val BINAURAL_HZ_MIN = 0.5f
    const val BINAURAL_HZ_MAX = 20f

    const val BLANK_INTERVAL_MS_MIN = 50f
    const val BLANK_INTERVAL_MS_MAX = 2000f

    const val FLASH_INTERVAL_MS_MIN = 50f
    const val FLASH_INTERVAL_MS_MAX = 2000f

}
