/*
 * Shows the standings table from the shared dashboard state and recomposes whenever that state
 * changes. Retry forces a view-model refresh. A selected team goes to a remembered TeamSelected,
 * which forwards it to goTeam.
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
import mx.syvibex.app.ui.screens.StandingsScreen

/** Composable de tabla de posiciones. */
internal class StandingsRoute(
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
        val onRefresh = remember(vm) { { vm.refresh(force = true) } }
        // Kept across recompositions and recreated only when navController changes, so
        // StandingsScreen keeps receiving the same callback object.
        val onTeamSelected = remember(navController) { TeamSelected(navController) }
        StandingsScreen(
            state = state,
            onRetry = onRefresh,
            onTeam = onTeamSelected,
        )
    }
}
