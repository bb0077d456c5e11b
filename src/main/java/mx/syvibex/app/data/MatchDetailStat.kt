/*
 * One statistic row: display texts per side and numeric values, percentages scaled to 0..100.
 */
package mx.syvibex.app.data

data class MatchDetailStat(
    val label: String,
    val homeDisplay: String,
    val awayDisplay: String,
    val homeValue: Double,
    val awayValue: Double,
)
