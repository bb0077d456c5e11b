/*
 * Function object that forwards a tapped Team to goTeam with the held navigation controller.
 */
package mx.syvibex.app.ui

import androidx.navigation.NavHostController
import mx.syvibex.app.data.Team

internal class TeamSelected(
    private val navController: NavHostController,
) : (Team) -> Unit {
    override fun invoke(team: Team) {
        goTeam(navController, team)
    }
}
