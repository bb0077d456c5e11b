/*
 * Renders one team's profile screen. TeamScreen asks for a load whenever the requested team id
 * changes. It accepts the state's data only when that data belongs to the requested team, and it
 * shows a loading, error or content view from that. TeamContent builds one lazy list: a header
 * card, the stats section, a card of upcoming and played matches, and a squad card grouped by
 * position. The onTeam and onMatch callbacks are not used here but are passed on to the matches
 * section. PlayerGroup and StatCell are the row and tile pieces used inside the list.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import mx.syvibex.app.TeamUiState
import mx.syvibex.app.data.SquadPlayer
import mx.syvibex.app.data.Team
import mx.syvibex.app.data.TeamProfile
import mx.syvibex.app.ui.components.Chip
import mx.syvibex.app.ui.components.ErrorState
import mx.syvibex.app.ui.components.LoadingState
import mx.syvibex.app.ui.components.toTeamColor
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.textMain

@Composable
fun TeamScreen(
    teamId: String,
    state: TeamUiState,
    onLoad: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onTeam: (Team) -> Unit,
    onMatch: (String) -> Unit,
) {
    // The effect is keyed on teamId, so onLoad runs on first composition and again only when
    // teamId changes, not on every recomposition. Later attempts after an error go through onRetry
    // instead.
    LaunchedEffect(teamId) { onLoad() }
    // This check drops data left over from a different team. If the state still holds team "A"
    // while teamId is "B", data becomes null, so the loading or error branch shows instead of the
    // wrong team's profile.
    val data = state.data?.takeIf { it.team.id == teamId }
    when {
        // Matching data wins over both other branches, so a reload that keeps loading true still
        // shows the existing content. Without data, loading is checked before error, so the
        // spinner shows while a request is running. Once loading is false, the error view shows
        // state.error, or the fallback text when that is null.
        data == null && state.loading -> LoadingState("Cargando al equipo…")
        data == null -> ErrorState(state.error ?: "No pudimos cargar este equipo.", onRetry)
        else -> TeamContent(data, onTeam, onMatch)
    }
}

@Composable
private fun TeamContent(profile: TeamProfile, onTeam: (Team) -> Unit, onMatch: (String) -> Unit) {
    val teamColor = profile.team.color.toTeamColor()
    // Upcoming takes every match whose status is not "post", sorts them ascending by date and
    // keeps the first three. Played keeps the first six "post" matches in the list's own order,
    // unsorted. For example, statuses [post, pre, post, in] give an upcoming list of pre and in,
    // ordered by date, and a played list of both post matches.
    val upcoming = profile.matches.filter { it.status != "post" }.sortedBy { it.date }.take(3)
    val played = profile.matches.filter { it.status == "post" }.take(6)

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Cabecera ──────────────────────────────────────────────────────
        item {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                // The gradient sits on the outer Column and the padding on the inner one, so the
                // team tint reaches the card edges. The tint starts at 18% alpha and fades to
                // transparent.
                Column(Modifier.background(Brush.linearGradient(listOf(teamColor.copy(alpha = 0.18f), Color.Transparent)))) {
                    Column(Modifier.padding(18.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            AsyncImage(
                                model = profile.team.logo,
                                contentDescription = profile.team.name,
                                modifier = Modifier.size(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.07f)),
                                contentScale = ContentScale.Fit,
                            )
                            // A weight of 1f gives the name column whatever width is left after
                            // the 72dp logo and the 16dp gap. Long names then wrap to two lines
                            // and end with an ellipsis.
                            Column(Modifier.weight(1f)) {
                                Text(profile.team.name, color = textMain, fontSize = 26.sp,
                                     fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // The nickname line is left out when the nickname is empty or only
                                // whitespace, so no blank gap appears above the chip.
                                if (profile.nickname.isNotBlank()) {
                                    Text(profile.nickname, color = muted, fontSize = 12.sp)
                                }
                                Spacer(Modifier.height(8.dp))
                                Chip(profile.standingSummary)
                            }
                        }
                    }
                }
            }
        }

        // ── Estadísticas (2 filas de 4) ───────────────────────────────────
        item {
            TeamStatsItem(profile)
        }

        // ── Partidos recientes / próximos ─────────────────────────────────
        item {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                TeamMatchesColumnContent(upcoming, played, profile, onTeam, onMatch)
            }
        }

        // ── Plantel ───────────────────────────────────────────────────────
        if (profile.squad.isNotEmpty()) {
            item {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        // groupBy keeps positions in the order they first appear, and players in
                        // their original order within each group. For example, [GK a, DF b, GK c]
                        // gives GK [a, c] followed by DF [b].
                        profile.squad.groupBy { it.positionName }.forEach { (position, players) ->
                            PlayerGroup(position, players)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun StatCell(label: String, value: String, highlight: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(11.dp),
        color = Color.White.copy(alpha = 0.035f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.055f)),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            Text(
                value,
                color = if (highlight) green else textMain,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(label, color = muted2, fontSize = 7.5.sp, letterSpacing = 0.6.sp)
        }
    }
}

// Encabezado de la posición seguido de una fila por jugador
@Composable
private fun PlayerGroup(label: String, players: List<SquadPlayer>) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.ROOT makes the uppercasing independent of the device language. Without it,
            // locale rules such as Turkish dotted and dotless i could change the letters.
            Text(
                label.uppercase(Locale.ROOT),
                color = muted,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.width(8.dp))
            // Línea divisoria que ocupa el resto de la fila
            LinearProgressIndicator(
                progress = { 1f },
                modifier = Modifier.weight(1f).height(1.dp),
                color = Color.White.copy(alpha = 0.07f),
                trackColor = Color.Transparent,
            )
        }
        // One row is drawn for each player in the given order, with no sorting or limit.
        players.forEach { player ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(7.dp)).background(Color.White.copy(alpha = 0.05f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank jersey value shows a dash, so the 26dp badge is never empty.
                    Text(
                        player.jersey.ifBlank { "–" },
                        color = muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.width(9.dp))
                // A weight of 1f on the name pushes the flag, nationality and age to the row's
                // right edge. Long names are cut to one line with an ellipsis.
                Text(
                    player.name,
                    modifier = Modifier.weight(1f),
                    color = textMain,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The flag and its spacer are drawn together only when a flag value is present.
                // Otherwise the nationality text moves up against the name.
                if (player.flag.isNotBlank()) {
                    AsyncImage(
                        model = player.flag,
                        contentDescription = player.nationality,
                        modifier = Modifier.size(16.dp, 11.dp).clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(5.dp))
                }
                // take(12) cuts the text to at most 12 characters without adding an ellipsis. A
                // 15-character nationality shows only its first 12 characters.
                Text(
                    player.nationality.take(12),
                    color = muted2,
                    fontSize = 8.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(8.dp))
                // A null age shows a dash. The fixed 20dp width keeps ages lined up in one column
                // across rows.
                Text(
                    player.age?.toString() ?: "–",
                    modifier = Modifier.width(20.dp),
                    color = muted2,
                    fontSize = 9.sp,
                )
            }
        }
    }
}
