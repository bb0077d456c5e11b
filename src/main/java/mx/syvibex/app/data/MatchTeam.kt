/*
 * Immutable record of one side's team, nullable score and winner flag.
 */
package mx.syvibex.app.data

data class MatchTeam(
    val team: Team,
    val score: Int?,
    val winner: Boolean
)
