/*
 * Loads Liga MX standings, fixtures, leaders, team profiles, match summaries and club news from
 * the ESPN site API and an RSS search feed, and turns the JSON and XML into the app's model types.
 * Each of the three public suspend loaders first checks its own in-memory cache slot. On a miss or
 * a forced load it fetches through fetch, parses with the shared private helpers (parseMatch,
 * parseTeam, statsMap with statInt, matchResult) and stores a timestamp and result pair. The
 * dashboard must read the standings first, because the season year and Apertura or Clausura choose
 * which monthly scoreboards to request next, in parallel with statistics and news. A failure
 * before the cache write leaves the old entry in place.
 */
package mx.syvibex.app.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.Year
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and elements that are not objects are dropped, so callers can
 * chain straight off optJSONArray without null checks.
 */
private fun JSONArray?.toObjectList(): List<JSONObject> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
} ?: emptyList()

/**
 * A null array gives an empty list; each element is read as text with optString.
 */
private fun JSONArray?.toStringList(): List<String> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optString(index) }
} ?: emptyList()

/**
 * The caches live in each instance, so a new instance starts empty and always fetches on its first
 * calls.
 */
class EspnRepository {
    // A connect over 15 s or a read over 25 s makes execute throw, and fetch lets that propagate
    // to the loader.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    // Store time in epoch milliseconds paired with the result; null until the first successful
    // load. Staleness is only checked on read, and entries are never evicted.
    private var dashboardCache: Pair<Long, DashboardData>? = null
    // Keyed by the team id passed to loadTeam, with the same timestamp scheme; entries are only
    // ever overwritten.
    private val teamCache = mutableMapOf<String, Pair<Long, TeamProfile>>()
    // Keyed by the event id passed to loadMatchDetail.
    private val matchCache = mutableMapOf<String, Pair<Long, MatchDetail>>()

    // Only the standings are required: if neither season yields a table it throws
    // SyviBexException, while failed scoreboard, statistics or news requests just leave those
    // parts empty.
    suspend fun loadDashboard(force: Boolean = false): DashboardData {
        // Unless forced, data stored at t is returned for reads before t + 300 000 ms; a read at t
        // + 300 000 refetches.
        dashboardCache?.let { (ts, data) ->
            if (!force && System.currentTimeMillis() - ts < CACHE_MS) return data
        }
        // The year comes from the device clock in the default zone, so early in a year the
        // previous season may be the one that answers.
        val season = Year.now().value
        var seasonPayload: JSONObject? = null
        var standingsBlock: JSONObject? = null
        // Current season first, then the previous one as a fallback.
        for (candidate in listOf(season, season - 1)) {
            // Any failure for a candidate year (network, non-2xx, bad JSON) is swallowed here and
            // the next year is tried.
            val payload = runCatching { JSONObject(fetchJson("$STANDINGS_BASE/standings?season=$candidate")) }.getOrNull()
                ?: continue
            // A payload with no child holding non-empty standings entries also moves on to the
            // next candidate.
            val block = findStandingsChild(payload) ?: continue
            seasonPayload = payload
            standingsBlock = block
            break
        }
        // Null here means both candidate years failed or had no usable block.
        if (seasonPayload == null) throw SyviBexException("No pudimos obtener la tabla de posiciones. Revisa tu conexión.")
        val block = standingsBlock ?: throw SyviBexException("La temporada no está disponible.")
        val table = block.optJSONObject("standings") ?: throw SyviBexException("La tabla de posiciones viene vacía.")
        // This year drives both the month list and the statistics request below.
        val actualSeason = table.optInt("season", season)
        val seasonTitle = block.optString("name", "Torneo Apertura")
        // A block without a name takes the default title and so counts as Apertura.
        val isClausura = seasonTitle.contains("Clausura", ignoreCase = true)
        // For example, season 2024 gives 202407..202412 for Apertura and 202501..202506 for
        // Clausura.
        val months = tournamentMonths(actualSeason, isClausura)
        // Six scoreboard requests, statistics and news run concurrently. Each is wrapped in
        // runCatching, so one failure becomes null or empty and does not cancel its siblings;
        // awaitAll keeps the months in request order.
        val extras = coroutineScope {
            val monthRequests = months.map { month ->
                async(Dispatchers.IO) { runCatching { fetchJson("$BASE/scoreboard?dates=$month") }.getOrNull() }
            }
            val leadersRequest = async(Dispatchers.IO) { runCatching { fetchJson("$BASE/statistics?season=$actualSeason") }.getOrNull() }
            // A failed RSS load yields an empty list, which triggers the fallback news source
            // further down.
            val newsRequest = async(Dispatchers.IO) { runCatching { loadChivasNews() }.getOrDefault(emptyList()) }
            FetchBundle(leadersRequest.await(), newsRequest.await(), monthRequests.awaitAll())
        }
        // Months are merged into one list with one entry per event id.
        val matches = parseMatches(extras.months)
        // The form map is built before the standings because each row copies its team's last
        // results from it.
        val formMap = buildFormMap(matches)
        val standings = parseStandings(table, formMap)
        val seasonDisplayName = table.optString("seasonDisplayName", "$actualSeason-${actualSeason + 1}")
        // Only a leading four-digit year and its spacing are removed, so "2024 Torneo Apertura"
        // becomes "Torneo Apertura".
        val tournament = seasonTitle.replaceFirst(Regex("^\\d{4}\\s+"), "")
        val shortName = if (isClausura) "Clausura" else "Apertura"
        val now = System.currentTimeMillis()
        // The ten most recent finished matches, newest first; a date that fails to parse counts as
        // 0 and sorts last.
        val recentResults = matches
            .filter { it.status == "post" }
            .sortedByDescending { parseInstant(it.date) }
            .take(10)
        // Matches that started less than three hours ago still count as upcoming.
        val upcomingFixtures = matches
            .filter { it.status != "post" }
            .filter { parseInstant(it.date) > now - 3 * 3_600_000L }
            .sortedBy { parseInstant(it.date) }
            .take(10)
        // Both lists are empty when the statistics request failed or returned bad JSON.
        val (leaders, assistLeaders) = parseLeaders(extras.statistics)
        // Summing goals for across the table counts each goal once, for the team that scored it.
        val totalGoals = standings.sumOf { it.goalsFor }
        // Every match appears in two rows of the table, so 18 teams with 17 games each give 306 /
        // 2 = 153.
        val matchesPlayed = standings.sumOf { it.played } / 2
        // Win and draw counts come only from the fetched scoreboards, not from the table, so they
        // cover just the matches those months returned.
        val completed = matches.filter { it.status == "post" && it.home.score != null && it.away.score != null }
        val draws = completed.count { it.home.score == it.away.score }
        // The ?: 0 only satisfies the nullable type; completed already guarantees both scores.
        val homeWins = completed.count { (it.home.score ?: 0) > (it.away.score ?: 0) }
        val awayWins = completed.count { (it.away.score ?: 0) > (it.home.score ?: 0) }
        // The second news source is tried only when the RSS list is empty, and its failure also
        // yields an empty list.
        val news = if (extras.news.isNotEmpty()) extras.news else runCatching { loadEspnChivasNews() }.getOrDefault(emptyList())
        // News is sorted newest first by parsing published as an offset date-time, with
        // unparseable dates as the epoch so they sink to the end before the first eight are kept.
        // goalsPerMatch stays 0.0 when no matches are counted, avoiding division by zero, and
        // leaderPoints reads the first row of the rank-sorted table.
        val data = DashboardData(
            leagueName = seasonPayload.optString("name", "Liga MX"),
            season = SeasonInfo(actualSeason, seasonDisplayName, tournament, shortName, isClausura),
            standings = standings,
            recent = recentResults,
            upcoming = upcomingFixtures,
            scorers = leaders,
            assists = assistLeaders,
            chivasNews = news.sortedByDescending { runCatching { OffsetDateTime.parse(it.published).toInstant() }.getOrElse { Instant.EPOCH } }.take(8),
            metrics = Metrics(
                teams = standings.size,
                matchesPlayed = matchesPlayed,
                goals = totalGoals,
                goalsPerMatch = if (matchesPlayed > 0) totalGoals.toDouble() / matchesPlayed else 0.0,
                homeWins = homeWins,
                awayWins = awayWins,
                draws = draws,
                leaderPoints = standings.firstOrNull()?.points ?: 0,
            ),
            updatedAt = Instant.now().toString(),
        )
        // The cache is written only after everything above succeeded.
        dashboardCache = System.currentTimeMillis() to data
        return data
    }

    /**
     * Three requests run in sequence. A non-2xx response throws SyviBexException, and a malformed
     * body throws from JSONObject. Nothing is cached on failure.
     */
    suspend fun loadTeam(id: String, force: Boolean = false): TeamProfile {
        // Same freshness rule as the dashboard, but per team id, so refreshing one team leaves the
        // others cached.
        teamCache[id]?.let { (ts, data) -> if (!force && System.currentTimeMillis() - ts < CACHE_MS) return data }
        val teamPayload = JSONObject(
            fetchJson("$BASE/teams/$id")
        )
        // A payload without a team object throws before the schedule and roster requests are made.
        val info = teamPayload.optJSONObject("team") ?: throw SyviBexException("No encontramos ese equipo.")
        val schedulePayload = JSONObject(
            fetchJson("$BASE/teams/$id/schedule")
        )
        val rosterPayload = JSONObject(
            fetchJson("$BASE/teams/$id/roster")
        )
        val recordItems = info.optJSONObject("record")?.optJSONArray("items")
        // Only the first record item's stats are read; a missing record gives an empty map, so
        // every figure below becomes 0.
        val stats = statsMap(recordItems?.optJSONObject(0)?.optJSONArray("stats"))
        // Schedule events come before nextEvent entries, so distinctBy keeps the schedule copy
        // when both share an id; the result is newest first.
        val events = (schedulePayload.optJSONArray("events").toObjectList() + info.optJSONArray("nextEvent").toObjectList())
            .mapNotNull { parseMatch(it) }
            .distinctBy { it.id }
            .sortedByDescending { parseInstant(it.date) }
        // Finished matches from oldest to newest, mapped to "W", "L" or "D", keeping the last
        // five; matches with a missing score or where the id matches neither side drop out.
        val recentForm = events
            .filter { it.status == "post" }
            .sortedBy { parseInstant(it.date) }
            .mapNotNull { matchResult(it, id) }
            .takeLast(5)
        // The squad sorts goalkeepers, defenders, midfielders, forwards, then any other or blank
        // position as 9, and by name within each group.
        val rank = mapOf("G" to 0, "D" to 1, "M" to 2, "F" to 3)
        // Age stays null when the key is absent or JSON null, instead of becoming 0.
        val roster = rosterPayload.optJSONArray("athletes").toObjectList().map { athlete ->
            SquadPlayer(
                id = athlete.optString("id"),
                name = athlete.optString("displayName", athlete.optString("fullName")),
                jersey = athlete.optString("jersey"),
                position = athlete.optJSONObject("position")?.optString("abbreviation") ?: "",
                positionName = athlete.optJSONObject("position")?.optString("displayName") ?: "Jugador",
                age = athlete.takeIf { it.has("age") && !it.isNull("age") }?.optInt("age"),
                nationality = athlete.optString("citizenship"),
                flag = athlete.optJSONObject("flag")?.optString("href") ?: "",
            )
        }.sortedWith(compareBy<SquadPlayer> { rank[it.position] ?: 9 }.thenBy { it.name })
        // A missing rank reads as 0, so the summary falls back to the plain league label. Goals
        // map from pointsFor and pointsAgainst, and records read wins-ties-losses, such as
        // "5-2-1".
        val profile = TeamProfile(
            team = parseTeam(info),
            nickname = info.optString("nickname"),
            standingSummary = statInt(stats, "rank").let { value -> if (value > 0) "${value}º en Liga MX" else "Liga MX" },
            rank = statInt(stats, "rank"),
            played = statInt(stats, "gamesPlayed"),
            wins = statInt(stats, "wins"),
            draws = statInt(stats, "ties"),
            losses = statInt(stats, "losses"),
            goalsFor = statInt(stats, "pointsFor"),
            goalsAgainst = statInt(stats, "pointsAgainst"),
            goalDiff = statInt(stats, "pointDifferential"),
            points = statInt(stats, "points"),
            homeRecord = "${statInt(stats, "homeWins")}-${statInt(stats, "homeTies")}-${statInt(stats, "homeLosses")}",
            awayRecord = "${statInt(stats, "awayWins")}-${statInt(stats, "awayTies")}-${statInt(stats, "awayLosses")}",
            form = recentForm,
            matches = events,
            squad = roster,
        )
        // A failed request or a missing team object throws before this line, so nothing is cached
        // for that id.
        teamCache[id] = System.currentTimeMillis() to profile
        return profile
    }

    // Fetches one event summary, rebuilds its header as an event so parseMatch can read it, then
    // adds box-score rows, key events, venue, broadcasts and both lineups, and caches the result
    // under the id.
    suspend fun loadMatchDetail(id: String, force: Boolean = false): MatchDetail {
        matchCache[id]?.let { (ts, cached) -> if (!force && System.currentTimeMillis() - ts < CACHE_MS) return cached }
        val payload = JSONObject(
            fetchJson("$BASE/summary?event=$id")
        )
        // Malformed JSON throws from JSONObject; a payload without a header or competition throws
        // SyviBexException.
        val header = payload.optJSONObject("header") ?: throw SyviBexException("No encontramos ese partido.")
        val competition = header.optJSONArray("competitions")?.optJSONObject(0) ?: throw SyviBexException("El partido no tiene información.")
        // The phase is the text after the first ", " in the season name, so "Liga MX, Playoffs"
        // gives "Playoffs"; without that separator it is blank and falls back to gameNote, then
        // altGameNote.
        val phase = (header.optJSONObject("season")?.optString("name") ?: "").substringAfter(", ", "")
            .ifBlank { header.optString("gameNote").ifBlank { competition.optString("altGameNote") } }
        // The summary header is reshaped into an event so parseMatch can read it.
        var match = parseMatch(
            JSONObject()
                .put("id", header.optString("id", id))
                .put("date", competition.optString("date"))
                .put("competitions", JSONArray().put(competition))
                .put("seasonType", JSONObject().put("name", phase))
        ) ?: throw SyviBexException("No pudimos leer el partido.")
        val teams = payload.optJSONObject("boxscore")?.optJSONArray("teams").toObjectList()
        // Finds a side's box-score block by its homeAway flag, else by the parsed team id, and
        // maps each statistic name to its display text and a number.
        fun stats(side: String): Map<String, Pair<String, Double>> {
            val item = teams.firstOrNull { it.optString("homeAway") == side }
                ?: teams.firstOrNull { it.optJSONObject("team")?.optString("id") == if (side == "home") match.home.team.id else match.away.team.id }
            return item?.optJSONArray("statistics").toObjectList().associate { stat ->
                val raw = stat.optString("displayValue")
                // The number keeps only digits, dots and minus signs, so "54.3%" gives 54.3, and
                // text with no number gives 0.0.
                stat.optString("name") to (raw to (Regex("[^\\d.-]").replace(raw, "").toDoubleOrNull() ?: 0.0))
            }
        }
        // Percentages may arrive as fractions (0..1); they are shown and drawn on a 0..100 scale.
        fun statDisplay(name: String, value: Double, fallback: String): String =
            if (name.endsWith("Pct")) "${(if (value <= 1.0) value * 100 else value).roundToInt()}%"
            else fallback.ifBlank { value.roundToInt().toString() }
        // A fraction such as 0.54 becomes 54.0 for percentage keys; 54 stays 54, matching
        // statDisplay.
        fun statBarValue(name: String, value: Double): Double =
            if (name.endsWith("Pct") && value <= 1.0) value * 100 else value
        // The list order fixes the row order, and only these keys can produce rows.
        val definitions = listOf(
            "possessionPct" to "Posesión", "totalShots" to "Tiros", "shotsOnTarget" to "Tiros a puerta",
            "wonCorners" to "Córners", "saves" to "Atajadas", "foulsCommitted" to "Faltas",
            "yellowCards" to "Amarillas", "redCards" to "Rojas", "offsides" to "Fueras de juego",
            "accuratePasses" to "Pases precisos", "passPct" to "Precisión de pase",
            "effectiveTackles" to "Entradas", "interceptions" to "Intercepciones", "totalClearance" to "Despejes",
        )
        val home = stats("home")
        val away = stats("away")
        val statsRows = definitions.mapNotNull { (key, label) ->
            val h = home[key]
            val a = away[key]
            // A stat missing on both sides gives no row.
            if (h == null && a == null) return@mapNotNull null
            val homeValue = h?.second ?: 0.0
            val awayValue = a?.second ?: 0.0
            // All-zero rows are dropped, so 0 vs 0 red cards is omitted, but possession is kept
            // even at 0 vs 0.
            if (homeValue == 0.0 && awayValue == 0.0 && key != "possessionPct") return@mapNotNull null
            // A side lacking the stat shows its number rounded from 0.0, such as "0" or "0%".
            MatchDetailStat(label, statDisplay(key, homeValue, h?.first ?: ""), statDisplay(key, awayValue, a?.first ?: ""), statBarValue(key, homeValue), statBarValue(key, awayValue))
        }
        // Key events of any other type are discarded.
        val importantEvents = setOf(
            "goal", "goal---header", "penalty---scored", "penalty---missed", "own-goal",
            "yellow-card", "red-card", "second-yellow", "substitution", "var",
        )
        // Events with no digits in the clock sort as minute 0, first; the sort is stable, so
        // events in the same minute keep feed order.
        val events = payload.optJSONArray("keyEvents").toObjectList()
            .filter { event -> (event.optJSONObject("type")?.optString("type") ?: "") in importantEvents }
            // By the clock's minute as a number: as text, "9'" would sort after "45'".
            .sortedBy { Regex("\\d+").find(it.optJSONObject("clock")?.optString("displayValue").orEmpty())?.value?.toIntOrNull() ?: 0 }
            .map { event ->
                val type = event.optJSONObject("type")?.optString("type") ?: ""
                // Names stay in participant order: the first is read as the main player and the
                // second as the assist or the player leaving.
                val players = event.optJSONArray("participants").toObjectList().mapNotNull { it.optJSONObject("athlete")?.optString("displayName") }
                val teamId = event.optJSONObject("team")?.optString("id")
                // Null when the event's team id matches neither side.
                val teamItem = listOf(match.home.team, match.away.team).firstOrNull { it.id == teamId }
                val first = players.getOrNull(0).orEmpty()
                val second = players.getOrNull(1).orEmpty()
                // For example, a goal with participants A and B becomes ("Gol", "A · asistencia de
                // B"); with no names it uses shortText, and own goals are also labelled "Gol".
                val (label, description) = when (type) {
                    "goal", "goal---header", "penalty---scored", "own-goal" -> (if (type == "penalty---scored") "Gol de penal" else "Gol") to (if (first.isNotBlank()) "$first${if (second.isNotBlank()) " · asistencia de $second" else ""}" else event.optString("shortText"))
                    "yellow-card" -> "Amarilla" to first
                    "red-card", "second-yellow" -> "Roja" to first
                    "substitution" -> "Cambio" to if (first.isNotBlank()) "Entra $first${if (second.isNotBlank()) " · Sale $second" else ""}" else ""
                    "penalty---missed" -> "Penal fallado" to first
                    else -> "VAR" to event.optString("shortText", event.optString("text"))
                }
                // At most 50 events are kept, counted after filtering and sorting.
                MatchEvent(event.optString("id"), event.optJSONObject("clock")?.optString("displayValue") ?: "", type, label, description, teamItem, event.optBoolean("scoringPlay"))
            }.take(50)
        val gameInfo = payload.optJSONObject("gameInfo")
        val venue = gameInfo?.optJSONObject("venue")?.optString("fullName").orEmpty()
        // The game-info venue fills in only when the header gave none.
        if (match.venue.isBlank() && venue.isNotBlank()) match = match.copy(venue = venue)
        // Null when the side has no roster or no athletes. Starters sort by formationPlace, with a
        // missing place as 99 at the end, while the bench keeps feed order.
        fun lineup(side: String): MatchLineup? {
            val roster = payload.optJSONArray("rosters").toObjectList().firstOrNull { it.optString("homeAway") == side } ?: return null
            val players = roster.optJSONArray("roster").toObjectList().mapNotNull { player ->
                val athlete = player.optJSONObject("athlete") ?: return@mapNotNull null
                MatchLineupPlayer(
                    id = athlete.optString("id"),
                    name = athlete.optString("displayName", "Jugador"),
                    jersey = player.optString("jersey"),
                    position = player.optJSONObject("position")?.optString("abbreviation") ?: "",
                    formationPlace = player.optInt("formationPlace", 99),
                    subbedIn = player.optBoolean("subbedIn"),
                    subbedOut = player.optBoolean("subbedOut"),
                ) to player.optBoolean("starter")
            }
            if (players.isEmpty()) return null
            return MatchLineup(parseTeam(roster.optJSONObject("team") ?: JSONObject()), roster.optString("formation"), players.filter { it.second }.map { it.first }.sortedBy { it.formationPlace }, players.filterNot { it.second }.map { it.first })
        }
        // City and country are joined only when non-blank, so a lone city gets no comma.
        // Attendance of 0 or missing becomes null, and each broadcast uses its name, else its
        // market.
        val detail = MatchDetail(
            match = match,
            venueCity = listOfNotNull(gameInfo?.optJSONObject("venue")?.optJSONObject("address")?.optString("city"), gameInfo?.optJSONObject("venue")?.optJSONObject("address")?.optString("country")).filter { it.isNotBlank() }.joinToString(", "),
            attendance = gameInfo?.optInt("attendance", 0)?.takeIf { it > 0 },
            broadcast = payload.optJSONArray("broadcasts").toObjectList().mapNotNull { it.optString("name").ifBlank { it.optString("market") }.takeIf(String::isNotBlank) }.joinToString(" · "),
            stats = statsRows,
            events = events,
            lineups = lineup("home") to lineup("away"),
        )
        // Reached only when nothing above threw, so failures cache nothing.
        matchCache[id] = System.currentTimeMillis() to detail
        return detail
    }

    // Returns the first child whose standings hold at least one entry, or null when there is no
    // children array or none qualifies.
    private fun findStandingsChild(payload: JSONObject): JSONObject? {
        val children = payload.optJSONArray("children") ?: return null
        for (index in 0 until children.length()) {
            val child = children.optJSONObject(index) ?: continue
            if ((child.optJSONObject("standings")?.optJSONArray("entries")?.length() ?: 0) > 0) return child
        }
        return null
    }

    // Points per game is points over games played, so 30 in 15 gives 2.0, and 0 games gives 0.0. A
    // row is qualified when its note mentions playoff or qualif in any case, and rows sort by
    // rank, where a missing rank of 0 comes first.
    private fun parseStandings(block: JSONObject, formMap: Map<String, List<String>>): List<StandingRow> {
        val entries = block.optJSONArray("entries") ?: return emptyList()
        return entries.toObjectList().map { item ->
            val team = parseTeam(item.optJSONObject("team") ?: JSONObject())
            val stats = statsMap(item.optJSONArray("stats"))
            val note = item.optJSONObject("note")?.optString("description")?.takeIf { it.isNotBlank() }
            StandingRow(
                rank = statInt(stats, "rank"),
                rankChange = statInt(stats, "rankChange"),
                team = team,
                played = statInt(stats, "gamesPlayed"),
                wins = statInt(stats, "wins"),
                draws = statInt(stats, "ties"),
                losses = statInt(stats, "losses"),
                goalsFor = statInt(stats, "pointsFor"),
                goalsAgainst = statInt(stats, "pointsAgainst"),
                goalDiff = statInt(stats, "pointDifferential"),
                points = statInt(stats, "points"),
                ppg = statInt(stats, "gamesPlayed").takeIf { it > 0 }?.let { games -> statInt(stats, "points").toDouble() / games } ?: 0.0,
                form = formMap[team.id].orEmpty(),
                note = note,
                qualified = note?.contains("playoff", ignoreCase = true) == true || note?.contains("qualif", ignoreCase = true) == true,
            )
        }.sortedBy { it.rank }
    }

    // Null bodies from failed months are skipped and bad JSON adds no events. A later copy of the
    // same id replaces the stored match but keeps its first position in the linked map.
    private fun parseMatches(monthPayloads: List<String?>): List<Match> {
        val byId = linkedMapOf<String, Match>()
        monthPayloads.forEach { payload ->
            if (payload == null) return@forEach
            val events = runCatching { JSONObject(payload).optJSONArray("events").toObjectList() }.getOrDefault(emptyList())
            events.forEach { event -> parseMatch(event)?.let { byId[it.id] = it } }
        }
        return byId.values.toList()
    }

    // Returns null when competitions or competitors are missing or two sides cannot be found.
    // Sides come from the homeAway flags, falling back to positions 0 and 1.
    private fun parseMatch(event: JSONObject): Match? {
        val competition = event.optJSONArray("competitions")?.optJSONObject(0) ?: return null
        val competitors = competition.optJSONArray("competitors") ?: return null
        var home: JSONObject? = null
        var away: JSONObject? = null
        for (index in 0 until competitors.length()) {
            val item = competitors.optJSONObject(index) ?: continue
            if (item.optString("homeAway") == "home") home = item else if (item.optString("homeAway") == "away") away = item
        }
        home = home ?: competitors.optJSONObject(0)
        away = away ?: competitors.optJSONObject(1)
        if (home == null || away == null) return null
        // The competition's status wins over the event's own status.
        val status = competition.optJSONObject("status")?.optJSONObject("type") ?: event.optJSONObject("status")?.optJSONObject("type")
        // Anything other than "in" or "post", including a missing status, becomes "pre".
        val state = status?.optString("state") ?: "pre"
        // The round is the first non-blank of seasonType name and altGameNote, then the season
        // slug, then "".
        val round = event.optJSONObject("seasonType")?.optString("name")?.takeIf { it.isNotBlank() }
            ?: competition.optString("altGameNote").takeIf { it.isNotBlank() }
            ?: event.optJSONObject("season")?.optString("slug")
            ?: ""
        // For example, "Liga MX, Quarterfinals" becomes "Cuartos de final"; "---" in slugs turns
        // into spaces.
        val displayRound = round.replace(Regex("(?i)^Liga MX,\\s*"), "")
            .replace("---", " ")
            .replace("Semifinals", "Semifinales")
            .replace("Quarterfinals", "Cuartos de final")
            .replace("Regular Season", "Fase regular")
            .replace("Playoffs", "Liguilla")
            .trim()
        // "1st Leg" becomes "Ida", "2nd Leg" becomes "Vuelta", other text passes through, and
        // blank gives null.
        val leg = competition.optJSONObject("leg")?.optString("displayValue")?.let {
            when (it) {
                "1st Leg" -> "Ida"
                "2nd Leg" -> "Vuelta"
                else -> it
            }
        }?.takeIf { it.isNotBlank() }
        // The date falls back to the competition date, and the link is built from the event id.
        return Match(
            id = event.optString("id"),
            date = event.optString("date", competition.optString("date")),
            status = when (state) { "in" -> "in"; "post" -> "post"; else -> "pre" },
            statusDetail = status?.optString("shortDetail") ?: status?.optString("description").orEmpty(),
            home = parseMatchTeam(home),
            away = parseMatchTeam(away),
            venue = competition.optJSONObject("venue")?.optString("fullName").orEmpty(),
            round = displayRound,
            leg = leg,
            espnUrl = "https://www.espn.com/soccer/match/_/gameId/${event.optString("id")}",
        )
    }

    // A competitor with no team object still gets a Team built from an empty object.
    private fun parseMatchTeam(item: JSONObject): MatchTeam = MatchTeam(
        team = parseTeam(item.optJSONObject("team") ?: JSONObject()),
        score = parseScore(item.opt("score")),
        winner = item.optBoolean("winner"),
    )

    // Accepts an object with a value, or its displayValue, a number, or numeric text; "3" gives 3
    // and "-" gives null.
    private fun parseScore(value: Any?): Int? = when (value) {
        is JSONObject -> if (value.has("value") && !value.isNull("value")) value.optInt("value") else value.optString("displayValue").toIntOrNull()
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    // The logo is the explicit logo field, else the logos entry tagged "default", else the first
    // logo, else "".
    private fun parseTeam(item: JSONObject): Team {
        val logos = item.optJSONArray("logos").toObjectList()
        val logo = item.optString("logo").ifBlank {
            logos.firstOrNull { it.optJSONArray("rel").toStringList().contains("default") }?.optString("href")
                ?: logos.firstOrNull()?.optString("href").orEmpty()
        }
        val rawColor = item.optString("color")
        // A blank color gets a fixed default, and a bare hex such as "ff0000" gets a "#" prefix.
        val color = when {
            rawColor.isBlank() -> "#1DF08A"
            rawColor.startsWith("#") -> rawColor
            else -> "#$rawColor"
        }
        // The name falls back from displayName to name to "Equipo", and shortName falls back to
        // that name.
        val name = item.optString("displayName", item.optString("name", "Equipo"))
        return Team(
            id = item.optString("id"),
            name = name,
            shortName = item.optString("shortDisplayName", name),
            abbreviation = item.optString("abbreviation"),
            logo = logo,
            color = color,
        )
    }

    // A null or malformed body, or a missing category, gives empty lists; categories are found by
    // exact name.
    private fun parseLeaders(payload: String?): Pair<List<Leader>, List<Leader>> {
        if (payload == null) return emptyList<Leader>() to emptyList()
        val root = runCatching { JSONObject(payload) }.getOrNull() ?: return emptyList<Leader>() to emptyList()
        val categories = root.optJSONArray("stats").toObjectList()
        val goals = categories.firstOrNull { it.optString("name") == "goalsLeaders" }
        val assists = categories.firstOrNull { it.optString("name") == "assistsLeaders" }
        return parseLeadersBlock(goals) to parseLeadersBlock(assists)
    }

    // Rank is the 1-based feed position counted before entries without an athlete are dropped, so
    // a missing second entry leaves ranks 1 and 3.
    private fun parseLeadersBlock(block: JSONObject?): List<Leader> {
        val leaders = block?.optJSONArray("leaders") ?: return emptyList()
        return leaders.toObjectList().mapIndexedNotNull { index, item ->
            val athlete = item.optJSONObject("athlete") ?: return@mapIndexedNotNull null
            // Counters not present in the text become 0; "M: 12, G: 7" gives 12 matches and 7
            // goals.
            val lineText = "${item.optString("shortDisplayValue")} ${item.optString("displayValue")}"
            // Reads counters such as "M: 12", "G: 7" or "A: 3" from the display text.
            fun number(prefix: String) = Regex("$prefix:\\s*(\\d+)").find(lineText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            Leader(
                rank = index + 1,
                playerId = athlete.optString("id"),
                player = athlete.optString("displayName", "Jugador"),
                jersey = athlete.optString("jersey"),
                team = parseTeam(athlete.optJSONObject("team") ?: JSONObject()),
                value = item.optInt("value"),
                matches = number("M"),
                goals = number("G"),
                assists = number("A"),
            )
        }
    }

    // Finished matches oldest first; each team keeps at most its last five results, so W,W,D,L,W
    // followed by L becomes W,D,L,W,L. Teams with no finished match get no entry.
    private fun buildFormMap(matches: List<Match>): Map<String, List<String>> {
        val map = mutableMapOf<String, MutableList<String>>()
        matches.filter { it.status == "post" }
            .sortedBy { parseInstant(it.date) }
            .forEach { match ->
                listOf(match.home, match.away).forEach { team ->
                    val result = matchResult(match, team.team.id) ?: return@forEach
                    val list = map.getOrPut(team.team.id) { mutableListOf() }
                    list.add(result)
                    if (list.size > 5) list.removeAt(0)
                }
            }
        return map
    }

    // Null unless the match is finished, both scores are known and the team is one of the two
    // sides.
    private fun matchResult(match: Match, teamId: String): String? {
        if (match.status != "post") return null
        val home = match.home.score ?: return null
        val away = match.away.score ?: return null
        val isHome = match.home.team.id == teamId
        val isAway = match.away.team.id == teamId
        if (!isHome && !isAway) return null
        val own = if (isHome) home else away
        val rival = if (isHome) away else home
        return when {
            own > rival -> "W"
            own < rival -> "L"
            else -> "D"
        }
    }

    // A duplicate stat name keeps the last value, and a missing value reads as 0.0.
    private fun statsMap(items: JSONArray?): Map<String, Double> {
        if (items == null) return emptyMap()
        val result = mutableMapOf<String, Double>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            result[item.optString("name")] = item.optDouble("value", 0.0)
        }
        return result
    }

    // Truncates toward zero, so 2.9 gives 2; a missing key gives 0.
    private fun statInt(stats: Map<String, Double>, key: String): Int = (stats[key] ?: 0.0).toInt()

    // Apertura runs July–December of the season year, Clausura January–June of the next one.
    private fun tournamentMonths(season: Int, clausura: Boolean): List<String> {
        // Season 2024 as Clausura gives 202501 to 202506.
        val year = if (clausura) season + 1 else season
        val months = if (clausura) 1..6 else 7..12
        return months.map { "$year${it.toString().padStart(2, '0')}" }
    }

    // Tries an offset date-time, then an instant, else 0, which sorts first ascending and last
    // descending.
    private fun parseInstant(value: String): Long = runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(value).toEpochMilli() }
        .getOrDefault(0L)

    // Reads the first twelve items and skips those without title or link; the id index counts
    // skipped items too.
    private suspend fun loadChivasNews(): List<NewsItem> {
        val xml = fetch(CHIVAS_NEWS, "application/rss+xml, application/xml, text/xml")
        return Regex("<item>([\\s\\S]*?)</item>", RegexOption.IGNORE_CASE).findAll(xml).take(12).mapIndexedNotNull { index, match ->
            val block = match.groupValues[1]
            val rawTitle = rssTag(block, "title")
            val link = rssTag(block, "link")
            if (rawTitle.isBlank() || link.isBlank()) return@mapIndexedNotNull null
            // Google News titles end in " - <source>".
            val separator = rawTitle.lastIndexOf(" - ")
            // A separator at position 0 is ignored, so "Title - Source" splits but "- Source"
            // keeps the fixed source label.
            val source = if (separator > 0) rawTitle.substring(separator + 3).trim() else "Google Noticias"
            val title = if (separator > 0) rawTitle.substring(0, separator).trim() else rawTitle
            val pub = rssTag(block, "pubDate")
            // A missing or unparseable pubDate becomes the current time, so such items rank as
            // newest when sorted.
            val date = runCatching { ZonedDateTime.parse(pub, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toString() }
                .recoverCatching { OffsetDateTime.parse(pub, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toString() }
                .getOrElse { Instant.now().toString() }
            NewsItem("gn-$index-$link", title, "", "", link, date, source)
        }.toList()
    }

    // Articles need a headline; the id falls back to the headline, the image is the first
    // non-blank url, and published falls back to now. Failures throw to the caller.
    private suspend fun loadEspnChivasNews(): List<NewsItem> {
        val payload = JSONObject(fetchJson("$BASE/news?team=219"))
        return payload.optJSONArray("articles").toObjectList().mapNotNull { article ->
            val title = article.optString("headline")
            if (title.isBlank()) return@mapNotNull null
            NewsItem(
                id = article.optString("id", title),
                headline = title,
                description = article.optString("description"),
                image = article.optJSONArray("images")?.let { images ->
                    (0 until images.length()).mapNotNull { images.optJSONObject(it)?.optString("url") }.firstOrNull { it.isNotBlank() }
                }.orEmpty(),
                url = article.optJSONObject("links")?.optJSONObject("web")?.optString("href") ?: "https://www.espn.com/soccer/club/_/id/219/guadalajara",
                published = article.optString("published", Instant.now().toString()),
                source = "ESPN",
            )
        }
    }

    // Reads the first occurrence of the tag, allowing attributes, in any case, or "" when absent.
    private fun rssTag(block: String, tag: String): String {
        val match = Regex("<$tag[^>]*>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE).find(block) ?: return ""
        return decodeXml(match.groupValues[1])
    }

    /**
     * Order matters here. CDATA is unwrapped before tags are stripped, so its contents survive.
     * "&amp;" is decoded last, so "&amp;lt;" becomes the literal text "&lt;" and not "<". Runs of
     * whitespace collapse to one space.
     */
    private fun decodeXml(value: String): String = value
        .replace(Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")) { it.groupValues[1] }
        .replace(Regex("<[^>]*>"), "")
        .replace(Regex("&#x([0-9a-fA-F]+);")) { match -> match.groupValues[1].toIntOrNull(16)?.toChar()?.toString().orEmpty() }
        .replace(Regex("&#(\\d+);")) { match -> match.groupValues[1].toIntOrNull()?.toChar()?.toString().orEmpty() }
        .replace("&nbsp;", " ")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")
        .replace(Regex("\\s+"), " ")
        .trim()

    // Same as fetch, asking for JSON.
    private suspend fun fetchJson(url: String): String = fetch(url, "application/json")

    /**
     * Runs on the IO dispatcher. A non-2xx status throws SyviBexException, and connection errors
     * from execute propagate. A missing body yields "".
     */
    private suspend fun fetch(url: String, accept: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("Accept", accept)
            .build()
        // use closes the response even when the status check throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw SyviBexException("No pudimos cargar FUT MX en este momento. Intenta más tarde.")
            }
            // The whole body is read into memory as one string.
            response.body?.string().orEmpty()
        }
    }

    // Holds the parallel results: statistics text or null, news items, and month bodies in month
    // order with null for failures.
    private data class FetchBundle(
        val statistics: String?,
        val news: List<NewsItem>,
        val months: List<String?>,
    )

    companion object {
        // The system property syvibex.host (e.g. http://127.0.0.1:8080) points both hosts, ESPN's
        // and Google News, at another server such as the stub; unset, the real addresses stay.
        // Read on each request, so it may be set after this class is loaded.
        private val HOST: String? get() = System.getProperty("syvibex.host")
        /**
         * Both bases share a host and differ only in path.
         */
        private val BASE get() = "${HOST ?: "https://site.web.api.espn.com"}/apis/site/v2/sports/soccer/mex.1"
        private val STANDINGS_BASE get() = "${HOST ?: "https://site.web.api.espn.com"}/apis/v2/sports/soccer/mex.1"
        private val TZ = ZoneId.of("America/Mexico_City")
        /**
         * Five minutes, 300 000 ms, shared by all three caches.
         */
        private const val CACHE_MS = 5 * 60 * 1000L
        /**
         * Search query for the club news RSS feed, in Latin American Spanish for Mexico.
         */
        private val CHIVAS_NEWS get() = "${HOST ?: "https://news.google.com"}/rss/search?q=Chivas+Guadalajara&hl=es-419&gl=MX&ceid=MX:es-419"
    }
}
