/*
 * Shared building blocks for the screens: a centred loading view, an error view with a retry
 * button, club logos with a coloured-disc fallback, small labels, chips, form pills and match
 * rows, plus the section, card and divider wrappers that group them. Club colours reach the UI
 * only through toTeamColor, which turns hex text into a Color and falls back to the accent green
 * when parsing throws, so a bad colour string never breaks a screen. MatchRow splits its taps:
 * each club half has its own clickable nested inside the row's clickable, so a tap on a club opens
 * the club and a tap anywhere else opens the match.
 */
package mx.syvibex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import mx.syvibex.app.data.Match
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.dayLabel
import mx.syvibex.app.ui.theme.border
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.red
import mx.syvibex.app.ui.theme.surface
import mx.syvibex.app.ui.theme.textMain
import mx.syvibex.app.ui.timeLabel

/**
 * Fills all the space it is given and centres a spinner over the message; the Spanish default is
 * used when the caller passes nothing.
 */
@Composable
fun LoadingState(message: String = "Cargando datos…") {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(Modifier.size(34.dp), color = green, strokeWidth = 3.dp)
        Spacer(Modifier.height(12.dp))
        Text(message, color = muted, fontSize = 12.sp)
    }
}

/**
 * Centres the message over a pill-shaped retry button; onRetry runs on each tap, and what a retry
 * reloads is up to the caller.
 */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = textMain, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = green, contentColor = Color(0xFF03150B))
        ) {
            Text("Reintentar", fontWeight = FontWeight.Bold)
        }
    }
}

/** "#D71920" or "d71920" as a Color; text that is no colour gives the accent green. */
fun String.toTeamColor(): Color =
    runCatching { Color(android.graphics.Color.parseColor(if (startsWith("#")) this else "#$this")) }.getOrDefault(green)

/** The club's logo; without one, its abbreviation on a disc of its colour. */
@Composable
fun TeamLogo(team: Team, size: Dp) {
    // A blank logo, whether empty or only spaces, takes the fallback disc; the club colour is
    // drawn at 35% alpha so the abbreviation stays readable on top of it.
    if (team.logo.isBlank()) {
        Box(
            Modifier.size(size).clip(CircleShape).background(team.color.toTeamColor().copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            // At most three characters of the abbreviation, with the text size at 30% of the disc:
            // a 52 dp logo gets about 15.6 sp, a 20 dp logo 6 sp.
            Text(team.abbreviation.take(3), color = textMain, fontSize = (size.value * 0.3f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    } else {
        // The image loads asynchronously from the logo URL; the club name is its content
        // description for accessibility.
        AsyncImage(model = team.logo, contentDescription = team.name, modifier = Modifier.size(size), contentScale = ContentScale.Fit)
    }
}

@Composable
fun Kicker(text: String, color: Color = green) {
    // The text is uppercased here, so callers can pass it in any case.
    Text(text.uppercase(), color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * Active chips take the given colour as a faint fill, a stronger border and the text colour;
 * inactive ones get a near-transparent white fill, the theme border and muted text.
 */
@Composable
fun Chip(text: String, active: Boolean = false, color: Color = green, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = if (active) color.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.04f),
        border = BorderStroke(1.dp, if (active) color.copy(alpha = 0.35f) else border)
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (active) color else muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** One pill per result in the given order: "W" a green G, "L" a red P, anything else a grey E. */
@Composable
fun FormPills(results: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Every result in the list gets a pill, with no limit, so the caller decides how many
        // results to pass.
        results.forEach { result ->
            val (label, color) = when (result) {
                "W" -> "G" to green
                "L" -> "P" to red
                else -> "E" to muted2
            }
            // The pill background is the letter's own colour at 18% alpha.
            Box(
                Modifier.size(17.dp).clip(RoundedCornerShape(4.dp)).background(color.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = color, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
fun DividerLine() {
    HorizontalDivider(thickness = 1.dp, color = border)
}

/**
 * Day and kick-off (or status), then home, score and away. A tap on a club opens it; anywhere
 * else opens the match.
 */
@Composable
fun MatchRow(match: Match, onTeam: (Team) -> Unit, onMatch: (String) -> Unit) {
    // Any status other than "pre" counts as started, so live and finished matches both show the
    // score and the status text instead of the kick-off time.
    val started = match.status != "pre"
    // This clickable takes taps outside the two club halves; the clickables nested inside it claim
    // taps on the clubs first.
    Row(
        Modifier.fillMaxWidth().clickable { onMatch(match.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 52 dp column keeps the club names and scores lined up from row to row.
        Column(Modifier.width(52.dp)) {
            Text(dayLabel(match.date), color = muted, fontSize = 9.sp, maxLines = 1)
            Text(if (started) match.statusDetail else timeLabel(match.date), color = muted2, fontSize = 8.5.sp, maxLines = 1)
        }
        // The home club puts its name before its logo and the away club after it, so both logos
        // sit right beside the score.
        MatchRowTeam(match.home.team, onTeam, Modifier.weight(1f), logoFirst = false)
        // Each missing score becomes a dash on its own: home 2 with no away score reads "2 – -".
        Text(
            if (started) "${match.home.score ?: "-"} – ${match.away.score ?: "-"}" else "vs",
            Modifier.width(50.dp),
            color = if (started) textMain else muted2,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
            textAlign = TextAlign.Center
        )
        MatchRowTeam(match.away.team, onTeam, Modifier.weight(1f), logoFirst = true)
    }
}

@Composable
private fun MatchRowTeam(team: Team, onTeam: (Team) -> Unit, modifier: Modifier, logoFirst: Boolean) {
    // The arrangement follows the logo side, so each half hugs the score column in the middle.
    Row(
        modifier.clickable { onTeam(team) },
        horizontalArrangement = if (logoFirst) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (logoFirst) TeamLogo(team, 20.dp)
        // A weight with fill = false lets the name shrink and ellipsize only when space runs
        // short, instead of always taking the remaining width.
        Text(
            team.shortName,
            Modifier.weight(1f, fill = false).padding(horizontal = 6.dp),
            color = textMain,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (!logoFirst) TeamLogo(team, 20.dp)
    }
}

/**
 * Puts a muted kicker title 8 dp above whatever content the caller passes in.
 */
@Composable
fun FutSection(title: String, content: @Composable () -> Unit) {
    Column {
        Kicker(title, muted)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
fun FutCard(content: @Composable () -> Unit) {
    // A full-width rounded surface at 85% of the surface colour with a 1 dp border; the content
    // supplies its own padding.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surface.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, border)
    ) {
        content()
    }
}

/** Inset by the news rows' padding, so the line stops where their text does. */
@Composable
fun FutDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 14.dp), thickness = 1.dp, color = border)
}
