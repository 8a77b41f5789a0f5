/*
 * Pairs the colors shown on the left and right sides for one frame.
 */
package solutions.tretter.mindmachine.session

data class SplitFlashFrame(
    val left: FlashColor,
    val right: FlashColor
)
