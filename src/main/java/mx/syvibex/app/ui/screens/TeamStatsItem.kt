/*
 * Shows a team's season record as eight labeled StatCell values read from a TeamProfile and
 * converted to strings. The LazyItemScope receiver means it is called from inside a lazy list
 * item.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.syvibex.app.data.TeamProfile

// Season stats laid out as two rows of four cells; a positive goal difference gets a "+" sign and is highlighted.
@Composable
internal fun LazyItemScope.TeamStatsItem(profile: TeamProfile) {
    // The 8.dp spacing separates the two rows, and each Row uses the same gap between its cells.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Modifier.weight(1f) on every cell splits each row's width into four equal parts. The
            // third argument is true here, and elsewhere only for a positive DIF.
            StatCell("PTS", profile.points.toString(), true, Modifier.weight(1f))
            StatCell("PJ", profile.played.toString(), false, Modifier.weight(1f))
            StatCell("G", profile.wins.toString(), false, Modifier.weight(1f))
            StatCell("E", profile.draws.toString(), false, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatCell("P", profile.losses.toString(), false, Modifier.weight(1f))
            StatCell("GF", profile.goalsFor.toString(), false, Modifier.weight(1f))
            StatCell("GC", profile.goalsAgainst.toString(), false, Modifier.weight(1f))
            // For example, goalDiff 5 gives "+5" and true; 0 gives "0" and false; -3 gives "-3"
            // from toString, keeping its own minus sign, and false.
            StatCell("DIF", if (profile.goalDiff > 0) "+${profile.goalDiff}" else profile.goalDiff.toString(), profile.goalDiff > 0, Modifier.weight(1f))
        }
    }
}
