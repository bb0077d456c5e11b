/*
 * Immutable set of count totals plus goals per match as a Double.
 */
package mx.syvibex.app.data

data class Metrics(
    val teams: Int,
    val matchesPlayed: Int,
    val goals: Int,
    val goalsPerMatch: Double,
    val homeWins: Int,
    val awayWins: Int,
    val draws: Int,
    val leaderPoints: Int
)
