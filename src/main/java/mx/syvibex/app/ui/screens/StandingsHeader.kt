/*
 * Renders the heading block shown above the standings list, filling the tournament label and
 * played-match count from the given dashboard data; it holds no state of its own.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.data.DashboardData
import mx.syvibex.app.ui.components.Chip
import mx.syvibex.app.ui.components.Kicker
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.textMain

@Composable
internal fun LazyItemScope.StandingsHeader(data: DashboardData) {
    Column {
        Kicker("Liga MX · ${data.season.shortTournament} ${data.season.year}")
        Spacer(Modifier.height(4.dp))
        Text("POSICIONES", color = textMain, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(5.dp))
        Text(
            "Clasificación general del torneo. Toca un equipo para ver su detalle.",
            color = muted,
            fontSize = 11.5.sp
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // This chip is always shown as active and its label is fixed, not taken from the data.
            Chip("Zona de liguilla", active = true)
            // The count is inserted unformatted, so 17 shows as "17 partidos".
            Chip("${data.metrics.matchesPlayed} partidos")
        }
    }
}
