/*
 * Runs the repository against a FixtureServer whose routes return JSON and RSS snippets built in
 * this class, with the dashboard's match and news dates set relative to the current time so the
 * recency rules hold on any run. Each test gets a fresh server, points the repository at it
 * through the host system property, then loads the dashboard or a match detail and checks sorting,
 * fallbacks, parsing, caching and the error message. Paths the routes do not know get a 404, which
 * is how an unknown match is produced.
 */
package mx.syvibex.app

import java.time.Duration
import java.time.Instant
import java.time.Year
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import mx.syvibex.app.data.EspnRepository
import mx.syvibex.app.data.SyviBexException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/** The repository's rules, against small ESPN-shaped payloads served on 127.0.0.1. */
class RepositoryRulesTest {
    /**
     * year and last follow the clock, so the season fallback is tested against whatever the
     * current year is.
     */
    private val year = Year.now().value
    private val last = year - 1
    private val now = Instant.now()
    /**
     * One test switches this off so the RSS channel is served with no items.
     */
    private var googleItems = true
    private lateinit var server: FixtureServer

    private fun team(id: String) = """{"id":"$id","displayName":"Club $id","abbreviation":"C$id","color":"112233"}"""
    private fun side(homeAway: String, id: String, score: String) = """{"homeAway":"$homeAway","team":${team(id)},"score":$score}"""
    /**
     * daysAgo is turned into seconds before now: 2/24.0 days is 7,200 seconds, two hours ago, and
     * a negative value puts the match in the future.
     */
    private fun event(id: String, daysAgo: Double, state: String, home: String = "0", away: String = "0", leg: String = "") =
        """{"id":"$id","date":"${now.minusSeconds((daysAgo * 86_400).toLong())}","competitions":[{"status":{"type":{"state":"$state"}},
        "leg":{"displayValue":"$leg"},"competitors":[${side("home", "1", home)},${side("away", "2", away)}]}]}"""
    /**
     * Each entry has only rank, games played and points.
     */
    private fun entry(id: String, rank: Int, played: Int, points: Int) =
        """{"team":${team(id)},"stats":[{"name":"rank","value":$rank},{"name":"gamesPlayed","value":$played},{"name":"points","value":$points}]}"""
    /**
     * The RSS pubDate text for a time hoursAgo before now, in UTC.
     */
    private fun rfc1123(hoursAgo: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(now.minus(Duration.ofHours(hoursAgo)).atZone(ZoneOffset.UTC))

    private fun route(path: String): String? = when {
        // This season has no table yet, so the previous one is used.
        path == "/apis/v2/sports/soccer/mex.1/standings?season=$year" -> """{"children":[{"standings":{"entries":[]}}]}"""
        // Entries are served in rank order 2, 1, 3 so that the sort by rank is tested.
        path == "/apis/v2/sports/soccer/mex.1/standings?season=$last" ->
            """{"name":"Liga MX","children":[{"name":"$last Torneo Apertura","standings":{"season":$last,"entries":[
            ${entry("2", 2, 6, 9)},${entry("1", 1, 6, 12)},${entry("3", 3, 4, 3)}]}}]}"""
        // Club 1 is home in all six finished matches m1 to m6; of the three not started, soon is
        // dated two hours ago, late four hours ago and next a day ahead. m6's home score is an
        // object whose value and display value differ.
        path == "$SITE/scoreboard?dates=${last}07" -> """{"events":[
            ${event("m1", 10.0, "post", "0", "1")},${event("m2", 9.0, "post", "2", "0")},${event("m3", 8.0, "post", "1", "0")},
            ${event("m4", 7.0, "post", "3", "1")},${event("m5", 6.0, "post", "1", "1")},
            ${event("m6", 5.0, "post", """{"value":2,"displayValue":"5"}""", "\"1\"", leg = "2nd Leg")},
            ${event("soon", 2 / 24.0, "pre")},${event("late", 4 / 24.0, "pre")},${event("next", -1.0, "pre")}]}"""
        // Every other scoreboard query gets an empty event list rather than a 404.
        path.startsWith("$SITE/scoreboard") -> """{"events":[]}"""
        path == "$SITE/statistics?season=$last" -> """{"stats":[{"name":"goalsLeaders","leaders":[{"athlete":{"id":"9",
            "displayName":"Goleador","team":${team("1")}},"value":7,"displayValue":"M: 12, G: 7, A: 3"}]}]}"""
        // The first title carries an entity and a numeric character reference, the second is CDATA
        // with markup to strip, and the third has no link; their pubDates of 30 and 1 hours ago
        // set the newest-first order.
        path.startsWith("/rss/search") -> "<rss><channel>" + (if (!googleItems) "" else """
            <item><title>Chivas gana &amp; golea en el cl&#225;sico - Récord</title><link>https://n/1</link><pubDate>${rfc1123(30)}</pubDate></item>
            <item><title><![CDATA[Nuevo fichaje <b>rojiblanco</b> - Medio MX]]></title><link>https://n/2</link><pubDate>${rfc1123(1)}</pubDate></item>
            <item><title>Sin enlace - X</title></item>""") + "</channel></rss>"
        // The team news endpoint, which the repository falls back to when the RSS channel has no
        // items.
        path == "$SITE/news?team=219" -> """{"articles":[{"id":"a1","headline":"Nota ESPN","description":"Resumen",
            "links":{"web":{"href":"https://espn/a1"}},"published":"$now"}]}"""
        // Match 77 is the only summary served; any other id gets a 404.
        path == "$SITE/summary?event=77" -> SUMMARY
        else -> null
    }

    @Before
    fun start() {
        server = FixtureServer(::route)
        // Set before each test builds its repository, so every request goes to this server.
        System.setProperty("syvibex.host", server.base)
    }

    @After
    fun stop() = server.close()

    @Test
    fun tableFallsBackToLastSeasonSortsByRankHalvesPlayedAndKeepsFiveResults() = runBlocking {
        val data = EspnRepository().loadDashboard()
        assertEquals(last, data.season.year)
        assertEquals("Torneo Apertura", data.season.tournament)
        assertEquals(listOf(1, 2, 3), data.standings.map { it.rank })
        assertEquals(listOf("1", "2", "3"), data.standings.map { it.team.id })
        // Played values 6, 6 and 4 sum to 16, and halved they give 8 matches.
        assertEquals(8, data.metrics.matchesPlayed)
        // Club 1 went L W W W D W: the oldest result drops out.
        assertEquals(listOf("W", "W", "W", "D", "W"), data.standings[0].form)
    }

    @Test
    fun matchesReadScoreValueLegAndTheThreeHourUpcomingWindow() = runBlocking {
        val data = EspnRepository().loadDashboard()
        val newest = data.recent.first()
        assertEquals("m6", newest.id)
        // m6's score object has value 2 and display value 5; the value is what is kept.
        assertEquals(2, newest.home.score)
        // The feed's "2nd Leg" becomes Vuelta, while the oldest recent match has an empty leg,
        // which reads as null.
        assertEquals("Vuelta", newest.leg)
        assertNull(data.recent.last().leg)
        // soon started two hours ago and is still pre, so it is inside the three-hour window;
        // late, at four hours, falls outside it; next is a day ahead.
        assertEquals(listOf("soon", "next"), data.upcoming.map { it.id })
    }

    @Test
    fun leadersAndGoogleNewsAreParsed() = runBlocking {
        val data = EspnRepository().loadDashboard()
        val scorer = data.scorers.single()
        // The matches, goals and assists come from the display text "M: 12, G: 7, A: 3", not from
        // the value field.
        assertEquals(listOf("Goleador", "12", "7", "3"), listOf(scorer.player, "${scorer.matches}", "${scorer.goals}", "${scorer.assists}"))
        // Newest first; items without a link are dropped; the source is split off the title.
        assertEquals(listOf("Nuevo fichaje rojiblanco", "Chivas gana & golea en el clásico"), data.chivasNews.map { it.headline })
        assertEquals(listOf("Medio MX", "Récord"), data.chivasNews.map { it.source })
        assertEquals("https://n/2", data.chivasNews[0].url)
    }

    @Test
    fun espnNewsStandsInWhenGoogleHasNone() = runBlocking {
        // With an empty channel the news comes from the team news endpoint and carries a fixed
        // source name.
        googleItems = false
        val news = EspnRepository().loadDashboard().chivasNews.single()
        assertEquals(listOf("Nota ESPN", "Resumen", "https://espn/a1", "ESPN"), listOf(news.headline, news.description, news.url, news.source))
    }

    @Test
    fun loadsAreCachedUnlessForced() = runBlocking {
        val repository = EspnRepository()
        repository.loadDashboard()
        repository.loadMatchDetail("77")
        repository.loadDashboard()
        repository.loadMatchDetail("77")
        // The second pair of loads is answered from the cache, with no new requests.
        assertEquals(1, server.hitsOf("/apis/v2/sports/soccer/mex.1/standings?season=$last"))
        assertEquals(1, server.hitsOf("$SITE/summary"))
        // force skips the cache and fetches again, so each count reaches 2.
        repository.loadDashboard(force = true)
        repository.loadMatchDetail("77", force = true)
        assertEquals(2, server.hitsOf("/apis/v2/sports/soccer/mex.1/standings?season=$last"))
        assertEquals(2, server.hitsOf("$SITE/summary"))
    }

    @Test
    fun matchDetailStatsEventsAndLineups() = runBlocking {
        val detail = EspnRepository().loadMatchDetail("77")
        assertEquals("Clausura", detail.match.round)
        // Red cards at 0–0 are dropped; possession stays even at 0–0; fractions become percentages.
        assertEquals(listOf("Posesión", "Tiros", "Precisión de pase"), detail.stats.map { it.label })
        val pass = detail.stats.last()
        assertEquals(listOf("85%", "70%"), listOf(pass.homeDisplay, pass.awayDisplay))
        assertEquals(85.0, pass.homeValue, 0.001)
        // Key events are sorted by minute, so the 45' substitution listed first in the feed moves
        // behind the 9' penalty, and the kickoff event is dropped.
        assertEquals(listOf("9'", "45'", "60'", "70'"), detail.events.map { it.minute })
        // An own goal is labelled Gol and a second yellow Roja.
        assertEquals(listOf("Gol de penal", "Cambio", "Gol", "Roja"), detail.events.map { it.label })
        // In a substitution the first participant comes on and the second goes off; a penalty's
        // second participant is the assist.
        assertEquals(listOf("Ana · asistencia de Eva", "Entra Nuevo · Sale Viejo"), detail.events.take(2).map { it.text })
        val home = detail.lineups.first!!
        // Starters are sorted by formation place: places 3, 1, 2 in the feed give Uno, Dos, Tres.
        assertEquals(listOf("Uno", "Dos", "Tres"), home.starters.map { it.name })
        // Both bench players have place 99 and keep their feed order.
        assertEquals(listOf("Banca B", "Banca A"), home.bench.map { it.name })
        assertEquals(true, home.bench[0].subbedIn)
        // The summary has only a home roster, so the away lineup is null.
        assertNull(detail.lineups.second)
        assertEquals("Estadio Uno · Guadalajara, México", "${detail.match.venue} · ${detail.venueCity}")
        assertEquals(1234, detail.attendance)
    }

    @Test
    fun unknownMatchEndsInTheRepositoryMessage() {
        // The server's 404 for this id surfaces as the repository's exception carrying its generic
        // message.
        val error = assertThrows(SyviBexException::class.java) { runBlocking { EspnRepository().loadMatchDetail("404") } }
        assertEquals("No pudimos cargar FUT MX en este momento. Intenta más tarde.", error.message)
    }

    private companion object {
        private fun athlete(id: String, name: String, place: Int, starter: Boolean, subbedIn: Boolean = false) =
            """{"athlete":{"id":"$id","displayName":"$name"},"formationPlace":$place,"starter":$starter,"subbedIn":$subbedIn}"""
        private fun stat(name: String, value: String) = """{"name":"$name","displayValue":"$value"}"""
        private fun keyEvent(type: String, minute: String, vararg names: String) =
            """{"id":"$type","type":{"type":"$type"},"clock":{"displayValue":"$minute"},"team":{"id":"1"},
            "participants":[${names.joinToString(",") { """{"athlete":{"displayName":"$it"}}""" }}]}"""
        /**
         * One finished 2–1 match with stats, five key events including a kickoff, a venue with
         * attendance and only a home roster; the part of the season name after the comma becomes
         * the round.
         */
        val SUMMARY = """{"header":{"id":"77","season":{"name":"Liga MX, Clausura"},"competitions":[{"date":"2026-03-01T02:00Z",
            "status":{"type":{"state":"post"}},"competitors":[{"homeAway":"home","team":{"id":"1"},"score":"2"},
            {"homeAway":"away","team":{"id":"2"},"score":"1"}]}]},
            "boxscore":{"teams":[{"homeAway":"home","statistics":[${stat("possessionPct", "0")},${stat("passPct", "0.85")},
            ${stat("redCards", "0")},${stat("totalShots", "12")}]},{"homeAway":"away","statistics":[${stat("possessionPct", "0")},
            ${stat("passPct", "0.7")},${stat("redCards", "0")},${stat("totalShots", "5")}]}]},
            "keyEvents":[${keyEvent("substitution", "45'", "Nuevo", "Viejo")},${keyEvent("penalty---scored", "9'", "Ana", "Eva")},
            ${keyEvent("own-goal", "60'", "Beto")},${keyEvent("second-yellow", "70'", "Caro")},${keyEvent("kickoff", "1'")}],
            "gameInfo":{"venue":{"fullName":"Estadio Uno","address":{"city":"Guadalajara","country":"México"}},"attendance":1234},
            "rosters":[{"homeAway":"home","team":{"id":"1"},"formation":"4-4-2","roster":[${athlete("p3", "Tres", 3, true)},
            ${athlete("p1", "Uno", 1, true)},${athlete("p2", "Dos", 2, true)},${athlete("b2", "Banca B", 99, false, true)},
            ${athlete("b1", "Banca A", 99, false)}]}]}"""
    }
}
