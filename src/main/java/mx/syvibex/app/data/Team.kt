/*
 * Immutable team record; all six fields are non-null Strings, and equality compares each one.
 */
package mx.syvibex.app.data

data class Team(
    val id: String,
    val name: String,
    val shortName: String,
    val abbreviation: String,
    val logo: String,
    val color: String
)
