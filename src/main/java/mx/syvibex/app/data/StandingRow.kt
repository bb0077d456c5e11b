/*
 * Immutable standings row that embeds a whole Team value, so data-class equality and copy include
 * every team field and the form list; note is nullable.
 */
package mx.syvibex.app.data

data class StandingRow(
    val rank: Int,
    val rankChange: Int,
    val team: Team,
    val played: Int,
    val wins: Int,
    val draws: Int,
    val losses: Int,
    val goalsFor: Int,
    val goalsAgainst: Int,
    val goalDiff: Int,
    val points: Int,
    val ppg: Double,
    val form: List<String>,
    val note: String?,
    val qualified: Boolean
)
