/*
 * Renders the body of a team's matches card inside the caller's column. It shows a title with the
 * profile's home and away records, then an upcoming section only when fixtures exist, then a
 * results section that always appears. Every match row passes team and match taps to the caller's
 * callbacks.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.data.Match
import mx.syvibex.app.data.Team
import mx.syvibex.app.data.TeamProfile
import mx.syvibex.app.ui.components.DividerLine
import mx.syvibex.app.ui.components.Kicker
import mx.syvibex.app.ui.components.MatchRow
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.red
import mx.syvibex.app.ui.theme.textMain

// Matches card body: home/away record header, upcoming fixtures and played results.
@Composable
internal fun ColumnScope.TeamMatchesColumnContent(
    upcoming: List<Match>,
    played: List<Match>,
    profile: TeamProfile,
    onTeam: (Team) -> Unit,
    onMatch: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp)) {
        Text("PARTIDOS", color = textMain, style = MaterialTheme.typography.titleLarge)
        Text("${profile.homeRecord} en casa · ${profile.awayRecord} de visita", color = muted2, fontSize = 9.sp)
    }
    DividerLine()
    // With no upcoming fixtures, both the header and the rows are skipped, unlike the results
    // section.
    if (upcoming.isNotEmpty()) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 10.dp)) {
            Kicker("Próximos", green)
        }
        upcoming.forEach { match ->
            MatchRow(match, onTeam, onMatch)
            // Every upcoming row, the last included, gets a divider, which also separates this
            // list from the results header.
            DividerLine()
        }
    }
    Column(modifier = Modifier.padding(start = 16.dp, top = 10.dp)) {
        Kicker("Últimos resultados", red)
    }
    // An empty played list shows a placeholder message instead of rows.
    if (played.isEmpty()) {
        Text("Sin partidos registrados.", modifier = Modifier.padding(18.dp), color = muted2, fontSize = 11.sp)
    } else {
        played.forEachIndexed { index, match ->
            MatchRow(match, onTeam, onMatch)
            // Dividers go only between played rows: with three matches, indices 0 and 1 get one,
            // while index 2 (lastIndex) does not.
            if (index < played.lastIndex) DividerLine()
        }
    }
    Spacer(Modifier.height(6.dp))
}
