/*
 * Immutable lineup entry with jersey, position, formation place and substitution in/out flags.
 */
package mx.syvibex.app.data

data class MatchLineupPlayer(
    val id: String,
    val name: String,
    val jersey: String,
    val position: String,
    val formationPlace: Int,
    val subbedIn: Boolean,
    val subbedOut: Boolean
)
