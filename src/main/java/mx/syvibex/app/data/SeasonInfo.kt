/*
 * Immutable record of one season: its year, name, tournament labels and Clausura flag.
 */
package mx.syvibex.app.data

data class SeasonInfo(
    val year: Int,
    val name: String,
    val tournament: String,
    val shortTournament: String,
    val isClausura: Boolean
)
