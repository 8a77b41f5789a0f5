/*
 * Formats seconds as whole minutes up to an hour, otherwise as hours with at most two decimals.
 */
package solutions.tretter.mindmachine.session

import java.util.Locale

fun formatDuration(
    totalSec: Int,
): String {
    // Negative input counts as zero, and partial minutes are truncated, so 90 s gives "1 min".
    val minutes = totalSec.coerceAtLeast(0) / 60f
    if (minutes <= 60f) {
        return "${minutes.toInt()} min"
    }
    // 5400 s is 90 min, which becomes "1.5 h", while 3600 s stays "60 min".
    return "${formatMaxTwoDecimals(minutes / 60f)} h"
}

private fun formatMaxTwoDecimals(value: Float): String =
    String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
