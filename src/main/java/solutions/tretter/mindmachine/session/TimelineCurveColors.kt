/*
 * Fixed display colors used for each kind of timeline curve.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.ui.graphics.Color

object TimelineCurveColors {
    val Flash = Color(0xFF00FF00)
    val Blank = Color(0xFFFF0000)
    val Carrier = Color(0xFF0000FF)
    val Binaural = Color(0xFFFFFF00)
}
