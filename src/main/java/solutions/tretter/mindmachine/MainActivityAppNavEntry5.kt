/*
 * Hosts the active session screen and returns the user to the screen the session was started from.
 * It reads the entry point from the route arguments and uses it both for the navigation target and
 * for the active route to remove from the back stack.
 */
package solutions.tretter.mindmachine

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import solutions.tretter.mindmachine.session.MainViewModel

class MainActivityAppNavEntry5(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Falls back to "setup" when the route carries no entryPoint argument.
        val entryPoint = backStackEntry.arguments?.getString("entryPoint")
            ?: "setup"

        ActiveSessionScreen(
            vm = vm,
            onEdit = {
                nav.navigate(entryPoint) {
                    // With entryPoint "setup", this navigates to "setup" and pops "active/setup"
                    // including itself, so back does not reopen the session. launchSingleTop
                    // avoids stacking a second copy of the target.
                    popUpTo("active/$entryPoint") { inclusive = true }
                    launchSingleTop = true
                }
            },
            onStop = {
                vm.stop()
                nav.navigate(entryPoint) {
                    // Same navigation as onEdit, but it runs only after vm.stop() has been called.
                    popUpTo("active/$entryPoint") { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}
