/*
 * Shows the team list from the shared dashboard state and recomposes when that state changes.
 * Retry forces a view-model refresh, and tapping a team goes through a remembered TeamSelected to
 * goTeam.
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
import mx.syvibex.app.ui.screens.TeamsScreen

/** Composable de la lista de equipos. */
internal class TeamsRoute(
    private val vm: SyviBexViewModel,
    private val navController: NavHostController,
    private val uiState: State<DashboardUiState>,
) : Route {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        val state = uiState.value
        // Both callbacks are remembered, so recompositions reuse the same objects, and each is
        // rebuilt only when its key, vm or navController, changes.
        val onRefresh = remember(vm) { { vm.refresh(force = true) } }
        val onTeamSelected = remember(navController) { TeamSelected(navController) }
        TeamsScreen(
            state = state,
            onRetry = onRefresh,
            onTeam = onTeamSelected,
        )
    }
}
