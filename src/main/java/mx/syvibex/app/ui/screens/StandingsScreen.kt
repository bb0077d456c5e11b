/*
 * Renders the league standings from a dashboard state: a loading or error view while no data
 * exists, otherwise a scrolling list with a header block, a column header row and one clickable
 * row per standing. TableHeader and StandingFullRow use the same fixed widths (18, 22, 30 and 26
 * dp, then an 8 dp spacer), so each label sits over its values, and changing a width in one means
 * changing it in the other. Tapping a row passes its team up through onTeam.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.DashboardUiState
import mx.syvibex.app.data.StandingRow
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.components.ErrorState
import mx.syvibex.app.ui.components.FormPills
import mx.syvibex.app.ui.components.LoadingState
import mx.syvibex.app.ui.components.TeamLogo
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.red
import mx.syvibex.app.ui.theme.textMain

@Composable
fun StandingsScreen(state: DashboardUiState, onRetry: () -> Unit, onTeam: (Team) -> Unit) {
    val data = state.data
    // The branch order matters: the loading view appears only when there is no data yet, so
    // existing data stays on screen during a reload, and an error that arrives while data exists
    // still shows the table.
    when {
        data == null && state.loading -> LoadingState()
        // Falls back to a fixed message when state.error is null.
        data == null -> ErrorState(state.error ?: "No pudimos cargar la tabla.", onRetry)
        else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                StandingsHeader(data)
            }
            // The column header and every row sit in one lazy item, so the whole table is composed
            // together as a single Column.
            item {
                Column {
                    TableHeader()
                    data.standings.forEach { StandingFullRow(it, onTeam) }
                }
            }
            // This legend explains the green rank color, which comes from row.qualified.
            item { Text("Verde: zona de clasificación", color = muted2, fontSize = 9.sp) }
        }
    }
}

@Composable
private fun TableHeader() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("#", Modifier.width(18.dp), color = muted2, fontSize = 8.sp)
        Text("EQUIPO", Modifier.weight(1f), color = muted2, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text("JJ", Modifier.width(22.dp), color = muted2, fontSize = 8.sp, textAlign = TextAlign.Center)
        Text("DIF", Modifier.width(30.dp), color = muted2, fontSize = 8.sp, textAlign = TextAlign.Center)
        Text("PTS", Modifier.width(26.dp), color = muted2, fontSize = 8.sp, textAlign = TextAlign.End)
        Spacer(Modifier.width(8.dp))
        Text("FORMA", Modifier.width(57.dp), color = muted2, fontSize = 8.sp, textAlign = TextAlign.End)
    }
}

@Composable
private fun StandingFullRow(row: StandingRow, onTeam: (Team) -> Unit) {
    // The clickable modifier comes before padding, so the touch area includes the padded space.
    Row(Modifier.fillMaxWidth().clickable { onTeam(row.team) }.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.width(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(row.rank.toString(), color = if (row.qualified) green else muted2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }; TeamLogo(row.team, 22.dp); Spacer(Modifier.width(8.dp))
        Text(row.team.name, Modifier.weight(1f), color = textMain, fontSize = 11.5.sp, fontWeight = if (row.qualified) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(row.played.toString(), Modifier.width(22.dp), color = muted, fontSize = 9.5.sp, textAlign = TextAlign.Center)
        // Only positive values get an explicit plus sign. For example, 3 shows "+3" in green, -2
        // shows "-2" in red, and 0 shows "0" in muted2.
        Text(if (row.goalDiff > 0) "+${row.goalDiff}" else row.goalDiff.toString(), Modifier.width(30.dp), color = when { row.goalDiff > 0 -> green; row.goalDiff < 0 -> red; else -> muted2 }, fontSize = 9.5.sp, textAlign = TextAlign.Center)
        Text(row.points.toString(), Modifier.width(26.dp), color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.titleLarge.fontFamily, textAlign = TextAlign.End); Spacer(Modifier.width(8.dp))
        // Only the last three form entries are shown. A five-result list passes its final three,
        // and a shorter list passes whole.
        FormPills(row.form.takeLast(3))
    }
}
