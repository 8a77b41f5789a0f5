/*
 * Builds the default flash sequence: one split-screen row, red on the left and green on the right.
 */
package solutions.tretter.mindmachine.session

fun defaultFlashSequence(): List<FlashSequenceRow> = listOf(
    FlashSequenceRow(
        splitScreen = true,
        leftColor = FlashPaletteColor.RED,
        rightColor = FlashPaletteColor.GREEN,
    ),
)
