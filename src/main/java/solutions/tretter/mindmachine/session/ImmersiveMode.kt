/*
 * Immersive fullscreen is used only when visual mode is on and the runtime state is COUNTDOWN or
 * RUNNING.
 */
package solutions.tretter.mindmachine.session

import solutions.tretter.mindmachine.domain.RuntimeState

internal fun shouldUseImmersiveFullscreen(
    isVisualMode: Boolean,
    runtimeState: RuntimeState
): Boolean = isVisualMode && (runtimeState == RuntimeState.COUNTDOWN || runtimeState == RuntimeState.RUNNING)

internal fun shouldRevealSystemBarsOnTap(isVisualMode: Boolean, runtimeState: RuntimeState): Boolean = false
