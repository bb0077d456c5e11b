/*
 * Renders the Chivas destination by reading the shared dashboard state and passing it, with
 * remembered callbacks, to ChivasScreen. Retry forces a view-model refresh, opening the team
 * navigates to a fixed team route, and URL opening goes to the injected function.
 */
package mx.syvibex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import mx.syvibex.app.DashboardUiState
import mx.syvibex.app.SyviBexViewModel
import mx.syvibex.app.ui.screens.ChivasScreen

/** Composable de la vista de Chivas. */
internal class ChivasRoute(
    private val vm: SyviBexViewModel,
    private val navController: NavHostController,
    private val openUrl: (String) -> Unit,
    private val uiState: State<DashboardUiState>,
) : Route {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // Reading value subscribes this composable, so it recomposes on each new state.
        val state = uiState.value
        val onRefresh = remember(vm) { { vm.refresh(force = true) } }
        val onOpenTeam = remember(navController) { { navController.navigate("equipo/219") } }
        ChivasScreen(
            state = state,
            onRetry = onRefresh,
            onOpenTeam = onOpenTeam,
            onOpenUrl = openUrl,
        )
    }
}
