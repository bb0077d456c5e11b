/*
 * A match with its summary extras; each lineup side is null when missing.
 */
package mx.syvibex.app.data

data class MatchDetail(
    val match: Match,
    val venueCity: String,
    val attendance: Int?,
    val broadcast: String,
    val stats: List<MatchDetailStat>,
    val events: List<MatchEvent>,
    val lineups: Pair<MatchLineup?, MatchLineup?>,
)
