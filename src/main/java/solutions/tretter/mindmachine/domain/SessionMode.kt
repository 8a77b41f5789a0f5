/*
 * Chooses which outputs a session uses: sound and light together, or only one of them.
 */
package solutions.tretter.mindmachine.domain

enum class SessionMode {
    AUDIO_VISUAL,
    AUDIO_ONLY,
    VISUAL_ONLY,
}
