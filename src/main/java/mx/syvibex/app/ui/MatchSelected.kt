/*
 * Function object that forwards a selected match id to goMatch using the held controller.
 */
package mx.syvibex.app.ui

import androidx.navigation.NavHostController

internal class MatchSelected(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(matchId: String) {
        goMatch(navController, matchId)
    }
}
