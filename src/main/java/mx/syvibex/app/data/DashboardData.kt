/*
 * Holds a league's name, season, standings, recent and upcoming matches, leaders, news, metrics
 * and update time together as one immutable value.
 */
package mx.syvibex.app.data

data class DashboardData(
  val leagueName: String, val season: SeasonInfo, val standings: List<StandingRow>,
  val recent: List<Match>, val upcoming: List<Match>, val scorers: List<Leader>,
  val assists: List<Leader>, val chivasNews: List<NewsItem>, val metrics: Metrics,
  val updatedAt: String
)
