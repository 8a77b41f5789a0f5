/*
 * Renders an editable list of flash rows, each with one or two color swatches, a split switch and
 * a remove button, followed by an add button. The editor keeps no state of its own: every edit
 * builds a new list from `rows` and hands it to `onRowsChanged`, so a change only shows once the
 * caller passes that list back in. Swatches change color by stepping through the palette's
 * declared order on each tap.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The `when` is an expression over the enum, so it must cover every entry; a new palette entry
 * fails to compile until it gets a case here.
 */
internal fun FlashPaletteColor.toColor(): Color = when (this) {
    FlashPaletteColor.BLACK -> Color.Black
    FlashPaletteColor.WHITE -> Color.White
    FlashPaletteColor.RED -> Color.Red
    FlashPaletteColor.GREEN -> Color.Green
    FlashPaletteColor.YELLOW -> Color.Yellow
    FlashPaletteColor.BLUE -> Color.Blue
}

@Composable
fun FlashSequenceEditor(
    rows: List<FlashSequenceRow>,
    onRowsChanged: (List<FlashSequenceRow>) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Flash colors",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        // `update` swaps in only the row at `index` and keeps the rest in place, e.g. rows [A, B]
        // edited at index 1 become [A, newRow].
        rows.forEachIndexed { index, row ->
            val update = { newRow: FlashSequenceRow ->
                onRowsChanged(rows.mapIndexed { i, old -> if (i == index) newRow else old })
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit copies the row with one field changed, so the other color and the
                // split flag carry over.
                ColorSwatch("Left", row.leftColor) { update(row.copy(leftColor = it)) }
                // With split screen off the left color fills the whole screen.
                if (row.splitScreen) {
                    // The right color stays stored in the row while hidden, so switching split
                    // back on shows the earlier right color again.
                    ColorSwatch("Right", row.rightColor) { update(row.copy(rightColor = it)) }
                }
                // The weighted spacer takes the free width, pushing the label, switch and remove
                // button to the row's end.
                Spacer(Modifier.weight(1f))
                Text("Split", color = MaterialTheme.colorScheme.onBackground)
                Switch(
                    checked = row.splitScreen,
                    onCheckedChange = { update(row.copy(splitScreen = it)) },
                )
                // Removal goes by position, not by value, so of two equal rows only the tapped one
                // is dropped.
                IconButton(
                    onClick = { onRowsChanged(rows.filterIndexed { i, _ -> i != index }) },
                    content = ComposableSingletonsFlashSequenceEditor.removeRowIcon,
                )
            }
        }
        // New rows take `FlashSequenceRow`'s default values and go at the end of the list.
        TextButton(
            onClick = { onRowsChanged(rows + FlashSequenceRow()) },
            content = ComposableSingletonsFlashSequenceEditor.addRowLabel,
        )
    }
}

/**
 * A tap steps to the next palette color, wrapping from the last back to the first.
 */
@Composable
private fun ColorSwatch(
    side: String,
    color: FlashPaletteColor,
    onColorChanged: (FlashPaletteColor) -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // Turns the enum name into a label such as "YELLOW" to "Yellow", used in the description "Left
    // color: Yellow" that tests look up.
    val colorName = color.name.lowercase().replaceFirstChar { it.uppercase() }
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(color.toColor(), shape)
            .border(1.dp, MaterialTheme.colorScheme.outline, shape)
            .clickable {
                // With the six entries the exhaustive `when` above proves, an ordinal of 5 gives
                // (5 + 1) % 6 = 0, back to the first entry.
                val entries = FlashPaletteColor.entries
                onColorChanged(entries[(color.ordinal + 1) % entries.size])
            }
            .semantics { contentDescription = "$side color: $colorName" },
    )
}
