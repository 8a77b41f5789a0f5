/*
 * The six colors a flash sequence row can assign to either screen half.
 */
package solutions.tretter.mindmachine.session

enum class FlashPaletteColor {
    BLACK,
    WHITE,
    RED,
    GREEN,
    YELLOW,
    BLUE,
}
