/*
 * Default flash timing and audio tone settings for a running session.
 */
package solutions.tretter.mindmachine.session

data class RuntimeParams(
    val flashOnMs: Int = 167,
    val flashOffMs: Int = 167,
    val carrierHz: Float = 200f,
    val binauralHz: Float = 6f
)
