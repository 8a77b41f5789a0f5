/*
 * Shows the session duration as a labelled Material 3 slider card that the caller controls. The
 * caller owns the value: the card displays durationSec, and each drag reports a new whole-minute
 * value through onDurationSecChanged. The card never stores its own copy. The displayed text and
 * the slider position both come from the same clamped value.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private const val MIN_DURATION_SEC = 60
private const val MAX_DURATION_SEC = 3600

@Composable
fun DurationSliderCard(
    durationSec: Int,
    onDurationSecChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Values outside 60..3600 s are clamped only for display and are never reported back. For
    // example, durationSec = 30 shows as 1 minute with the thumb at the left end. The clamp is
    // recomputed only when durationSec changes.
    val seconds = remember(durationSec) { durationSec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Duration", color = MaterialTheme.colorScheme.onSurface)
            Text(
                formatDuration(seconds),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
        }

        Slider(
            value = seconds.toFloat(),
            onValueChange = remember(onDurationSecChanged) {
                { value: Float ->
                    val snappedMinutes = ((value / 60f).roundToInt()).coerceIn(1, 60)
                    onDurationSecChanged(snappedMinutes * 60)
                }
            },
            valueRange = MIN_DURATION_SEC.toFloat()..MAX_DURATION_SEC.toFloat(),
            // One stop per minute between 1 and 60 minutes
            steps = 58
        )

        Text(
            "Range: 1 minute to 60 minutes",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
