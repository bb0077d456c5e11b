/*
 * Holds one team screen's state: loading flag, loaded profile or error.
 */
package mx.syvibex.app

import mx.syvibex.app.data.TeamProfile

data class TeamUiState(
    val loading: Boolean = false,
    val data: TeamProfile? = null,
    val error: String? = null,
)
