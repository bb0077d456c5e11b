/*
 * Immutable record of one match event; the team may be null.
 */
package mx.syvibex.app.data

data class MatchEvent(
    val id: String,
    val minute: String,
    val type: String,
    val label: String,
    val text: String,
    val team: Team?,
    val scoring: Boolean
)
