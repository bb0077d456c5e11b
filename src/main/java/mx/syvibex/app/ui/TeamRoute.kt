/*
 * Shows one team's detail screen for the id navigation argument, reading its own team state
 * instead of the dashboard state. Load and reload are bound to that id, back pops the stack, and
 * team or match taps go to TeamSelected and MatchSelected.
 */
package mx.syvibex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import mx.syvibex.app.SyviBexViewModel
import mx.syvibex.app.TeamUiState
import mx.syvibex.app.ui.screens.TeamScreen

/** Composable de equipo: lee su propio [TeamUiState]. */
internal class TeamRoute(
    private val vm: SyviBexViewModel,
    private val navController: NavHostController,
    private val teamState: State<TeamUiState>,
) : Route {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or id becomes an empty string, never null.
        val teamId = navBackStackEntry.arguments?.getString("id").orEmpty()
        val teamState = teamState.value
        // Keyed on teamId as well as vm, so reaching another team's route rebuilds these callbacks
        // with the new id.
        val onLoad = remember(vm, teamId) { { vm.loadTeam(teamId) } }
        val onReload = remember(vm, teamId) { { vm.loadTeam(teamId, force = true) } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onTeamSelected = remember(navController) { TeamSelected(navController) }
        val onMatchSelected = remember(navController) { MatchSelected(navController) }
        TeamScreen(
            teamId = teamId,
            state = teamState,
            onLoad = onLoad,
            onRetry = onReload,
            onBack = onBack,
            onTeam = onTeamSelected,
            onMatch = onMatchSelected,
        )
    }
}
