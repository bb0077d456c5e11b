/*
 * One leaderboard row with feed rank, player, team, value and parsed counters.
 */
package mx.syvibex.app.data

data class Leader(
    val rank: Int,
    val playerId: String,
    val player: String,
    val jersey: String,
    val team: Team,
    val value: Int,
    val matches: Int,
    val goals: Int,
    val assists: Int,
)
