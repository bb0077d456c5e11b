/*
 * Renders the teams tab of the dashboard from a DashboardUiState. It shows a loading view while
 * nothing has loaded yet, and an error view with retry when loading ended without data. Otherwise
 * it shows a scrolling list: a summary header, team cards laid out two per row, then a hint
 * footer. Tapping a card passes that row's Team to onTeam. No state is kept here, so everything is
 * rebuilt from the passed state on each recomposition.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.DashboardUiState
import mx.syvibex.app.data.DashboardData
import mx.syvibex.app.data.StandingRow
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.components.ErrorState
import mx.syvibex.app.ui.components.FormPills
import mx.syvibex.app.ui.components.LoadingState
import mx.syvibex.app.ui.components.TeamLogo
import mx.syvibex.app.ui.components.toTeamColor
import mx.syvibex.app.ui.theme.border
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.surface
import mx.syvibex.app.ui.theme.textMain

@Composable
fun TeamsScreen(
    state: DashboardUiState,
    onRetry: () -> Unit,
    onTeam: (Team) -> Unit
) {
    val data = state.data
    when {
        // Data is checked before the loading flag, so data that is already loaded stays on screen
        // during a reload instead of being replaced by the loading view.
        data == null && state.loading -> LoadingState()
        // Reached when there is no data and no load in progress. It falls back to a fixed Spanish
        // message if the state carries no error text.
        data == null -> ErrorState(state.error ?: "No pudimos cargar los equipos.", onRetry)
        else -> LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { TeamsSummary(data) }
            // Two team cards per list item
            for (pair in data.standings.chunked(2)) {
                item { TeamsPairRow(pair, onTeam) }
            }
            item { TeamsFooter() }
        }
    }
}

@Composable
private fun TeamsSummary(data: DashboardData) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = surface.copy(alpha = 0.78f),
        border = BorderStroke(1.dp, border)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("SUPERLIGA 2026", color = muted2, fontSize = 9.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(2.dp))
            // The club count is the number of standings rows, not a count taken from a separate
            // team list.
            Text(
                text = "${data.standings.size} Clubes",
                color = textMain, style = MaterialTheme.typography.headlineMedium
            )
        }
    }
}

@Composable
private fun TeamsPairRow(pair: List<StandingRow>, onTeam: (Team) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        pair.forEach { row ->
            TeamCard(row, onTeam, Modifier.weight(1f))
        }
        // With an odd count the last row holds one card. This weighted spacer takes the other
        // half, so that card keeps half width instead of stretching across the row.
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun TeamCard(row: StandingRow, onTeam: (Team) -> Unit, modifier: Modifier = Modifier) {
    val accent = row.team.color.toTeamColor()
    // Clipping before clickable keeps the touch ripple inside the same rounded corners as the
    // Surface shape.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable { onTeam(row.team) },
        shape = RoundedCornerShape(16.dp),
        color = surface.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, border)
    ) {
        // The gradient fades from a faint tint of the team's color to transparent. It is applied
        // before padding, so it reaches the card edges.
        Column(
            Modifier.background(
                Brush.linearGradient(
                    listOf(accent.copy(alpha = 0.13f), Color.Transparent)
                )
            ).padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamLogo(row.team, 42.dp)
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text(row.points.toString(), color = textMain, style = MaterialTheme.typography.headlineMedium)
                    Text("PTS", color = muted2, fontSize = 7.sp, letterSpacing = 0.6.sp)
                }
            }
            Spacer(Modifier.height(9.dp))
            Text(row.team.name, color = textMain, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The rank is green for qualified rows and muted for all others.
                Text("#${row.rank}", color = if (row.qualified) green else muted2, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(" · ${row.played} PJ", color = muted2, fontSize = 9.sp)
            }
            Spacer(Modifier.height(7.dp))
            // Only the last three form entries are shown. A shorter list is passed whole, since
            // takeLast returns every element when there are fewer than three.
            FormPills(row.form.takeLast(3))
        }
    }
}

@Composable
private fun TeamsFooter() {
    // A fixed hint telling the user to tap a club to see its detail.
    Text(
        text = "Toca un club para ver su detalle.",
        color = muted2,
        fontSize = 10.sp,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}
