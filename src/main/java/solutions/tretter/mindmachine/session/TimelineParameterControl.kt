/*
 * Renders a preset's name as a heading, then, for each parameter of a TimelineModel, a row with
 * its name, description and formatted value, followed by a slider. The composable keeps no state
 * of its own. Each slider drag reports the parameter id and new value through onParameterChanged,
 * and the slider only shows the new position once the caller updates the model.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun TimelineParameterControl(
    model: TimelineModel,
    onParameterChanged: (id: String, value: Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onSelected: (Int) -> Unit = {}
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        Text(
            text = model.preset.name,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        // Each parameter adds a Row and then a Slider directly to the outer Column, so the 12.dp
        // spacing separates every row from its slider as well as from the next parameter.
        model.parameters.forEach { parameter ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1f gives the text column all width left over after the value text, which
                // keeps the value pushed to the right edge.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = parameter.name,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Text(
                        text = parameter.description,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Seconds get two decimals, other units are rounded to whole numbers
                val formattedValue = if (parameter.units == "s") {
                    "%.2f %s".format(parameter.value, parameter.units)
                } else {
                    "${parameter.value.roundToInt()} ${parameter.units}"
                }
                // For example, 1.234 with units "s" shows "1.23 s", while 7.6 with "Hz" shows "8
                // Hz"; the seconds format follows the default locale's decimal separator.
                Text(
                    text = formattedValue,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
            // The slider is bounded by the parameter's min and max and reports raw, unrounded
            // floats.
            Slider(
                value = parameter.value,
                onValueChange = { value ->
                    onParameterChanged(parameter.id, value)
                },
                modifier = Modifier.fillMaxWidth(),
                valueRange = parameter.min..parameter.max
            )
        }
    }
}
