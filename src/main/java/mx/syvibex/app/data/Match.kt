/*
 * One parsed fixture; parseMatch sets status to only "pre", "in" or "post", and leg stays null
 * when absent.
 */
package mx.syvibex.app.data

data class Match(
    val id: String,
    val date: String,
    val status: String,
    val statusDetail: String,
    val home: MatchTeam,
    val away: MatchTeam,
    val venue: String,
    val round: String,
    val leg: String?,
    val espnUrl: String,
)
