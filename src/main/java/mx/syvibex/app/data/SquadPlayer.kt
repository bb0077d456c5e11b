/*
 * Immutable record of one squad member; only age is nullable, and every other field is required.
 */
package mx.syvibex.app.data

data class SquadPlayer(
    val id: String,
    val name: String,
    val jersey: String,
    val position: String,
    val positionName: String,
    val age: Int?,
    val nationality: String,
    val flag: String
)
