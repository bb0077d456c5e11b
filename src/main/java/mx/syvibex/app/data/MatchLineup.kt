/*
 * Immutable lineup pairing one team and formation with starter and bench player lists.
 */
package mx.syvibex.app.data

data class MatchLineup(
    val team: Team,
    val formation: String,
    val starters: List<MatchLineupPlayer>,
    val bench: List<MatchLineupPlayer>
)
