/*
 * Builds the club news screen from a DashboardUiState. Until the state holds data, it shows a
 * loading or error placeholder; once data exists, it shows a lazy list with a header, the first
 * item of data.chivasNews as a large feature card, the other items as rows inside one card
 * section, and an attribution line. Tapping the feature or a row passes that item's url to
 * onOpenUrl, and the header button calls onOpenTeam. The private composables keep no state of
 * their own. The header and every row build the same fixed Team value for the logo.
 */
package mx.syvibex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.syvibex.app.DashboardUiState
import mx.syvibex.app.data.NewsItem
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.components.ErrorState
import mx.syvibex.app.ui.components.FutCard
import mx.syvibex.app.ui.components.FutDivider
import mx.syvibex.app.ui.components.FutSection
import mx.syvibex.app.ui.components.Kicker
import mx.syvibex.app.ui.components.LoadingState
import mx.syvibex.app.ui.components.TeamLogo
import mx.syvibex.app.ui.shortDateLabel
import mx.syvibex.app.ui.theme.chivasRed
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.muted
import mx.syvibex.app.ui.theme.muted2
import mx.syvibex.app.ui.theme.surface
import mx.syvibex.app.ui.theme.textMain

/**
 * Entry composable for the screen. It gets all its content from state.data and sends user actions
 * back through the three callbacks.
 */
@Composable
fun ChivasScreen(
    state: DashboardUiState,
    onRetry: () -> Unit,
    onOpenTeam: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // The Elvis branch runs only when data is null, so loaded data is shown even while loading is
    // still true. With no data, a true loading flag shows LoadingState and a false one shows
    // ErrorState with the state's message or a default text. Each return leaves the composable, so
    // the list below is never built without data.
    val dashboard = state.data ?: if (state.loading) {
        LoadingState()
        return
    } else {
        ErrorState(state.error ?: "No pudimos cargar las noticias.", onRetry)
        return
    }

    val news = dashboard.chivasNews
    // This is null when the news list is empty, and that choice selects the empty-message branch
    // below.
    val featured = news.firstOrNull()

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ChivasHeader(onOpenTeam = onOpenTeam) }
        // An empty list gives the header, this message and the attribution, with no feature or
        // section.
        if (featured == null) {
            item {
                Text(
                    "No hay noticias disponibles del club por ahora.",
                    color = muted,
                    fontSize = 13.sp,
                )
            }
        } else {
            item { ChivasFeature(item = featured, onOpenUrl = onOpenUrl) }
            // A one-item list shows only the feature, so the section is built only when at least
            // one more item remains.
            if (news.size > 1) {
                item {
                    FutSection(title = "Otras noticias del Guadalajara") {
                        FutCard {
                            Column {
                                // A plain Column composes every remaining row at once inside a
                                // single lazy item. The rows are not handed to the LazyColumn one
                                // by one.
                                news.drop(1).forEachIndexed { index, item ->
                                    ChivasNewsRow(item = item, onOpenUrl = onOpenUrl)
                                    // drop(1) leaves news.size - 1 rows indexed 0 to news.size -
                                    // 2, so the test puts a divider after every row but the last.
                                    // For example, with 4 items the rows have indices 0, 1 and 2,
                                    // dividers follow 0 and 1, and none follows 2.
                                    if (index < news.size - 2) FutDivider()
                                }
                            }
                        }
                    }
                }
            }
        }
        // The attribution is added in every branch, including the empty-list one.
        item {
            Text(
                "Noticias: ESPN · vía Goal.com México",
                color = muted2,
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Hero block at the top of the list. Its only action is the button that forwards to onOpenTeam.
 */
@Composable
private fun ChivasHeader(onOpenTeam: () -> Unit) {
    // The second background is drawn over the gradient, and its 0.75-alpha surface tone mutes the
    // red wash. The clip comes before both backgrounds, so they follow the 22dp rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        chivasRed.copy(alpha = 0.42f),
                        surface,
                        surface,
                    ),
                ),
            )
            .background(surface.copy(alpha = 0.75f))
            .padding(18.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
                ) {
                    Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                        // A new Team with fixed values is built on each composition. It serves
                        // only to give TeamLogo the logo and colour.
                        TeamLogo(
                            team = Team(
                                id = "219",
                                name = "Chivas",
                                shortName = "Chivas",
                                abbreviation = "GDL",
                                logo = "https://a.espncdn.com/i/teamlogos/soccer/500/219.png",
                                color = "#D71920",
                            ),
                            size = 38.dp,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Kicker("Rebaño Sagrado", Color(0xFFFF8189))
                    Spacer(Modifier.height(4.dp))
                    Text("NOTICIAS DE LAS", style = MaterialTheme.typography.headlineLarge, color = textMain)
                    Text("CHIVAS", style = MaterialTheme.typography.headlineLarge, color = Color(0xFFFF515C))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "La actualidad del club más popular de México: partidos, plantilla y todo lo que pasa alrededor de Guadalajara.",
                color = muted,
                fontSize = 11.5.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The button calls onOpenTeam directly. RoundedCornerShape(50) is a percent value,
            // which gives a pill shape.
            Button(
                onClick = onOpenTeam,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = chivasRed,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text("Vista del equipo · próximamente", fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
            }
        }
    }
}

/**
 * Large card for the first news item. The whole card opens item.url.
 */
@Composable
private fun ChivasFeature(item: NewsItem, onOpenUrl: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        chivasRed.copy(alpha = 0.5f),
                        Color(0xFF25090C),
                        surface,
                    ),
                ),
            )
            .clickable { onOpenUrl(item.url) }
            .padding(18.dp),
    ) {
        // The Box draws its children in order, so this faint watermark lies underneath the Column
        // that follows. It is pinned to the bottom-end corner.
        Text(
            "GDL",
            color = Color.White.copy(alpha = 0.055f),
            fontSize = 92.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = MaterialTheme.typography.displayLarge.fontFamily,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(top = 40.dp),
        )
        Column {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = chivasRed.copy(alpha = 0.35f),
                border = BorderStroke(1.dp, Color(0xFFFF8189).copy(alpha = 0.35f)),
            ) {
                Text(
                    "TITULAR",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFFFF7A8F),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                item.headline,
                color = textMain,
                lineHeight = 29.sp,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The meta line joins shortDateLabel of the published value with the source, separated
            // by a middle dot. ChivasNewsRow uses the same format.
            Text(
                "${shortDateLabel(item.published)} · ${item.source}",
                color = Color(0xFFC7A7AA),
                fontSize = 8.5.sp,
                letterSpacing = 0.4.sp,
            )
        }
    }
}

/**
 * One compact row for each non-featured item. The whole row opens item.url, using the same
 * modifier order as the feature card.
 */
@Composable
private fun ChivasNewsRow(item: NewsItem, onOpenUrl: (String) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenUrl(item.url) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // Small logo tile. A 24dp logo inside a 38dp box leaves a margin around the logo on every
        // side.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.linearGradient(
                        listOf(chivasRed.copy(alpha = 0.4f), surface),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            TeamLogo(
                team = Team(
                    id = "219",
                    name = "Chivas",
                    shortName = "Chivas",
                    abbreviation = "GDL",
                    logo = "https://a.espncdn.com/i/teamlogos/soccer/500/219.png",
                    color = "#D71920",
                ),
                size = 24.dp,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width the fixed-size tile, spacers and arrow
        // leave free, which keeps the arrow at the row's end. The headline is limited to two lines
        // with an ellipsis, so rows stay short.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.headline,
                color = textMain,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "${shortDateLabel(item.published)} · ${item.source}",
                color = muted2,
                fontSize = 8.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Plain text glyph marking the row as an outbound link. It has no click handler of its
        // own.
        Text("↗", color = green, fontSize = 13.sp)
    }
}
