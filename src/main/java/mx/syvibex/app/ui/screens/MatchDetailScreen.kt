/*
 * Shows one match in full: a header with both clubs and the score or kick-off time, a card with
 * date, venue, attendance and broadcast, then statistics, incidents and each side's lineup.
 * MatchDetailScreen asks for the load through onLoad when it composes for a match id, then only
 * reads the MatchUiState it is given and picks the loading view, the error view with retry, or the
 * content. A tap on a club in the header passes its Team up through onTeamClick; the other
 * sections only display. Sections whose data is empty or missing are left out, not drawn blank.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.MatchUiState
import mx.syvibex.app.data.MatchDetail
import mx.syvibex.app.data.MatchDetailStat
import mx.syvibex.app.data.MatchEvent
import mx.syvibex.app.data.MatchLineup
import mx.syvibex.app.data.MatchLineupPlayer
import mx.syvibex.app.data.MatchTeam
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.components.Chip
import mx.syvibex.app.ui.components.DividerLine
import mx.syvibex.app.ui.components.ErrorState
import mx.syvibex.app.ui.components.FutCard
import mx.syvibex.app.ui.components.FutSection
import mx.syvibex.app.ui.components.Kicker
import mx.syvibex.app.ui.components.LoadingState
import mx.syvibex.app.ui.components.TeamLogo
import mx.syvibex.app.ui.components.toTeamColor
import mx.syvibex.app.ui.longDateLabel
import mx.syvibex.app.ui.number
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.red
import mx.syvibex.app.ui.theme.surface
import mx.syvibex.app.ui.theme.textMain
import mx.syvibex.app.ui.timeLabel

/**
 * The screen keeps no data of its own: it reads the state passed in and reports loads, retries and
 * club taps through its callbacks.
 */
@Composable
fun MatchDetailScreen(
    matchId: String,
    state: MatchUiState,
    onLoad: (String) -> Unit,
    onRetry: (String) -> Unit,
    onTeamClick: (Team) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on matchId, so the load runs again each time the screen is pointed at another match.
    LaunchedEffect(matchId) { onLoad(matchId) }
    // A detail loaded for another match is ignored, so the previous match is not shown while this
    // one loads.
    val detail = state.data?.takeIf { it.match.id == matchId }
    when {
        // The loading view shows only while there is nothing for this match yet; reloading a match
        // already on screen keeps its content visible.
        detail == null && state.loading -> LoadingState("Cargando el partido…")
        // Not loading and no detail for this id: the state's error if it has one, else a generic
        // message; retry passes the same id back.
        detail == null -> ErrorState(state.error ?: "No pudimos cargar este partido.") { onRetry(matchId) }
        else -> MatchContent(detail, onTeamClick)
    }
}

@Composable
private fun MatchContent(detail: MatchDetail, onTeam: (Team) -> Unit) {
    val match = detail.match
    // The lineups pair is split into home and away; either side can be null when the feed has no
    // roster for it.
    val (home, away) = detail.lineups
    // Each section is its own lazy item, so it is composed only when it scrolls near the viewport.
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { MatchHeader(detail, onTeam) }
        item {
            FutCard {
                Column(Modifier.padding(vertical = 4.dp)) {
                    // Date and time both come from the same match date string.
                    InfoRow("Fecha", "${longDateLabel(match.date)} · ${timeLabel(match.date)}")
                    // Venue and city are joined only when present: a venue with a blank city shows
                    // the venue alone, and both blank gives empty text, which InfoRow hides.
                    InfoRow("Estadio", listOf(match.venue, detail.venueCity).filter { it.isNotBlank() }.joinToString(" · "))
                    // Attendance is formatted with number, so 1234 reads "1.234"; a null
                    // attendance becomes empty text and hides the row.
                    InfoRow("Asistencia", detail.attendance?.let { number(it) }.orEmpty())
                    InfoRow("Transmisión", detail.broadcast)
                }
            }
        }
        // The statistics section is added only when there are stats, so a match without them shows
        // no empty heading.
        if (detail.stats.isNotEmpty()) {
            item {
                FutSection("Estadísticas") {
                    FutCard { Column(Modifier.padding(vertical = 6.dp)) { detail.stats.forEach { StatBars(it) } } }
                }
            }
        }
        if (detail.events.isNotEmpty()) {
            item {
                FutSection("Incidencias") {
                    FutCard {
                        Column {
                            // Dividers go between events and not after the last one: three events
                            // get two dividers. An event with no club counts as not home but also
                            // shows no side label.
                            detail.events.forEachIndexed { index, event ->
                                EventRow(event, isHome = event.team?.id == match.home.team.id)
                                if (index < detail.events.lastIndex) DividerLine()
                            }
                        }
                    }
                }
            }
        }
        // Each side is shown only when the feed has its lineup.
        listOfNotNull(home, away).forEach { lineup ->
            item { LineupCard(lineup) }
        }
    }
}

@Composable
private fun MatchHeader(detail: MatchDetail, onTeam: (Team) -> Unit) {
    val match = detail.match
    // The header tint comes from the home club's colour, falling back to the accent green through
    // toTeamColor.
    val accent = match.home.team.color.toTeamColor()
    // The gradient runs from the tint into the plain surface colour listed twice, so the tint
    // fades out within the first part of the header.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.25f), surface, surface)))
            .padding(18.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            // Round and leg are joined with a dot, a blank round and a null leg being dropped:
            // "Clausura" with "Vuelta" reads "Clausura · Vuelta"; when both are missing a fixed
            // label is shown.
            Kicker(listOfNotNull(match.round.ifBlank { null }, match.leg).joinToString(" · ").ifBlank { "Liga MX" })
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                HeaderTeam(match.home, Modifier.weight(1f), onTeam)
                // Kick-off time stands in for the score until the match starts.
                Text(
                    if (match.status == "pre") timeLabel(match.date) else "${match.home.score ?: "-"} – ${match.away.score ?: "-"}",
                    color = textMain,
                    style = MaterialTheme.typography.displayMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                HeaderTeam(match.away, Modifier.weight(1f), onTeam)
            }
            Spacer(Modifier.height(10.dp))
            // The status chip is highlighted only while the status is "in"; a blank status detail
            // reads "Programado".
            Chip(match.statusDetail.ifBlank { "Programado" }, active = match.status == "in")
        }
    }
}

@Composable
private fun HeaderTeam(side: MatchTeam, modifier: Modifier, onTeam: (Team) -> Unit) {
    // Clipping comes before clickable so the ripple stays inside the rounded corners.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).clickable { onTeam(side.team) }.padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeamLogo(side.team, 52.dp)
        Spacer(Modifier.height(8.dp))
        // A winning side's name turns green; long names wrap to two lines before they are
        // ellipsized.
        Text(
            side.team.name,
            color = if (side.winner) green else textMain,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // Rows without a value (no attendance, no broadcast) are left out.
    if (value.isBlank()) return
    // A fixed 86 dp label column keeps the values aligned across rows.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(label, Modifier.width(86.dp), color = muted2, fontSize = 10.sp)
        Text(value, Modifier.weight(1f), color = textMain, fontSize = 11.5.sp)
    }
}

/** Each side's bar fills its half in proportion to its share of the two values. */
@Composable
private fun StatBars(stat: MatchDetailStat) {
    // Shares come from the numeric values, not the display text: home 12 and away 5 give a total
    // of 17, a home share of about 0.71 and an away share of about 0.29.
    val total = stat.homeValue + stat.awayValue
    // When both values are zero both bars stay empty, instead of dividing zero by zero.
    val homeShare = if (total > 0) (stat.homeValue / total).toFloat() else 0f
    val awayShare = if (total > 0) 1f - homeShare else 0f
    Column(Modifier.padding(horizontal = 14.dp, vertical = 7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stat.homeDisplay, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(stat.label, Modifier.weight(1f), color = muted, fontSize = 10.sp, textAlign = TextAlign.Center)
            Text(stat.awayDisplay, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        Row(Modifier.fillMaxWidth().height(5.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The home bar is aligned to the end of its half and the away bar to the start of its
            // own, so both grow outward from the centre.
            StatBar(homeShare, green, Alignment.CenterEnd, Modifier.weight(1f))
            StatBar(awayShare, muted, Alignment.CenterStart, Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatBar(share: Float, color: Color, alignment: Alignment, modifier: Modifier) {
    // The outer box is the track filling its half; the inner box fills the share of that width,
    // for example 0.71 of the home half.
    Box(modifier.fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.06f)), contentAlignment = alignment) {
        Box(Modifier.fillMaxWidth(share).fillMaxHeight().background(color))
    }
}

@Composable
private fun EventRow(event: MatchEvent, isHome: Boolean) {
    // Colour by label: each card type and a missed penalty get warning colours, substitutions and
    // VAR are muted, and any other label, goals included, takes the accent green.
    val color = when (event.label) {
        "Amarilla" -> Color(0xFFFFD166)
        "Roja", "Penal fallado" -> red
        "Cambio", "VAR" -> muted
        else -> green
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 40 dp minute column keeps the labels aligned from row to row.
        Text(event.minute, Modifier.width(40.dp), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(event.label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Detail text is optional; when it is blank only the label shows.
            if (event.text.isNotBlank()) Text(event.text, color = textMain, fontSize = 11.sp)
        }
        // The side is the club's abbreviation, marked as local or visitor.
        event.team?.let { team ->
            Text("${team.abbreviation} · ${if (isHome) "Local" else "Visita"}", color = muted2, fontSize = 9.sp)
        }
    }
}

@Composable
private fun LineupCard(lineup: MatchLineup) {
    // Each lineup is its own titled section, named after its club.
    FutSection("Alineación · ${lineup.team.name}") {
        FutCard {
            Column(Modifier.padding(vertical = 8.dp)) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    TeamLogo(lineup.team, 24.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(lineup.team.shortName, Modifier.weight(1f), color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The formation chip shows only when the feed gives a formation.
                    if (lineup.formation.isNotBlank()) Chip(lineup.formation, active = true)
                }
                lineup.starters.forEach { LineupPlayerRow(it) }
                // The substitutes heading and its rows appear only when the bench has players.
                if (lineup.bench.isNotEmpty()) {
                    Column(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 4.dp)) { Kicker("Suplentes", muted) }
                    lineup.bench.forEach { LineupPlayerRow(it) }
                }
            }
        }
    }
}

@Composable
private fun LineupPlayerRow(player: MatchLineupPlayer) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank jersey number shows a dash, so the number column is never empty.
        Text(player.jersey.ifBlank { "–" }, Modifier.width(26.dp), color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(player.name, Modifier.weight(1f), color = textMain, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A player may both come on and go off, so both marks can show.
        if (player.subbedIn) Text("↑ Entró", color = green, fontSize = 9.sp)
        if (player.subbedOut) Text(" ↓ Salió", color = red, fontSize = 9.sp)
        // The position sits in a fixed right-aligned column after any substitution marks.
        Text(player.position, Modifier.width(30.dp), color = muted2, fontSize = 9.sp, textAlign = TextAlign.End)
    }
}
