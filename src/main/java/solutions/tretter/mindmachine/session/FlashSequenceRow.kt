package solutions.tretter.mindmachine.session

/**
 * One step in the flash color sequence, with the colors of the left and right halves.
 */
data class FlashSequenceRow(
    val splitScreen: Boolean = true,
    val leftColor: FlashPaletteColor = FlashPaletteColor.RED,
    val rightColor: FlashPaletteColor = FlashPaletteColor.GREEN,
)
