/*
 * Names the eight states a session's runtime can be in.
 */
package solutions.tretter.mindmachine.domain

enum class RuntimeState {
    IDLE,
    COUNTDOWN,
    RUNNING,
    PAUSED,
    INTERRUPTED,
    COMPLETED,
    STOPPED,
    ERROR,
}
