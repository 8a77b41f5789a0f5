/*
 * Keeps the flash sequence editor's icon and label lambdas as single shared instances, so every
 * use gets the same object instead of a newly built lambda.
 */
package solutions.tretter.mindmachine.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* Shared composable lambdas used by the flash sequence editor. */
object ComposableSingletonsFlashSequenceEditor {
    /**
     * Delete icon drawn in the theme's onSurface color, with a content description for screen
     * readers.
     */
    internal val removeRowIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Remove row", tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * Runs in a RowScope, so the icon and text sit side by side; the icon has no description
     * because the text names the action, and the leading space separates them.
     */
    internal val addRowLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Text(text = " Add color row")
    }
}
