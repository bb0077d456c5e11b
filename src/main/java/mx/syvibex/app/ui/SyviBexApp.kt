/*
 * Builds the app's root screen: a Scaffold with a top bar, a bottom tab bar and a NavHost whose
 * destinations are plain route strings, with teams and matches reached through "equipo/{id}" and
 * "partido/{id}". SyviBexApp collects the view model's three state flows and reads the current
 * back stack entry. From that entry's route it decides whether the top bar shows a back button or
 * the brand, which tab is highlighted and what the refresh button reloads. The tab screens and the
 * team screen are route objects built once and called inside each destination, while match detail
 * is wired inline. goTeam and goMatch let other screens open the id routes.
 */
package mx.syvibex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import mx.syvibex.app.SyviBexViewModel
import mx.syvibex.app.data.Team
import mx.syvibex.app.ui.screens.MatchDetailScreen
import mx.syvibex.app.ui.theme.bg
import mx.syvibex.app.ui.theme.green
import mx.syvibex.app.ui.theme.surface
import mx.syvibex.app.ui.theme.textDim
import mx.syvibex.app.ui.theme.textMain

// Destinos base de la barra inferior; equipos y partidos son rutas por id.
private val navItems = listOf(
    NavItem("inicio", "Inicio", Icons.Outlined.Home),
    NavItem("posiciones", "Tabla", Icons.Outlined.TableChart),
    NavItem("chivas", "Chivas", Icons.Outlined.Newspaper),
    NavItem("equipos", "Equipos", Icons.Outlined.Groups)
)

@Composable
fun SyviBexApp(vm: SyviBexViewModel = viewModel()) {
    val nav = rememberNavController()
    // uiState and teamState are kept as State objects, not only delegated, so the route objects
    // built below can hold them and read the current value when they compose; match is only
    // delegated because its screen is wired inline here.
    val uiState = vm.uiState.collectAsStateWithLifecycle()
    val teamState = vm.teamState.collectAsStateWithLifecycle()
    val ui by uiState
    val team by teamState
    val match by vm.matchState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered per context so the lambda identity stays stable and does not rebuild the chivas
    // route on every recomposition; runCatching swallows the ActivityNotFoundException that
    // startActivity throws when no app can open the URL.
    val openUrl: (String) -> Unit = remember(context) {
        { url: String ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }
    // Built once per view model and controller; each reads its State when it composes.
    val standings = remember(vm, nav, uiState) { StandingsRoute(vm, nav, uiState) }
    // openUrl is a key here, so a new context gives a new openUrl and therefore a new ChivasRoute.
    val chivas = remember(vm, nav, openUrl, uiState) { ChivasRoute(vm, nav, openUrl, uiState) }
    val teams = remember(vm, nav, uiState) { TeamsRoute(vm, nav, uiState) }
    val teamRoute = remember(vm, nav, teamState) { TeamRoute(vm, nav, teamState) }
    val backStack by nav.currentBackStackEntryAsState()
    // destination.route is the registered pattern, such as "equipo/{id}", not the filled-in path,
    // which is why the checks below use startsWith on the prefix; before the first entry exists
    // route is null and both checks are false.
    val route = backStack?.destination?.route
    val isTeamRoute = route?.startsWith("equipo/") == true
    val isMatchRoute = route?.startsWith("partido/") == true
    val isDetail = isTeamRoute || isMatchRoute

    Scaffold(
        topBar = {
            SyviBexTopBar(
                showBack = isDetail,
                onBack = { nav.popBackStack() },
                refreshing = ui.refreshing || team.loading || match.loading,
                onRefresh = {
                    val id = backStack?.arguments?.getString("id")
                    when {
                        // On "partido/{id}" with id "123" this forces loadMatch("123"); a detail
                        // route without an id argument falls through to the global refresh.
                        isMatchRoute && id != null ->
                            vm.loadMatch(id, force = true)
                        isTeamRoute && id != null ->
                            vm.loadTeam(id, force = true)
                        else -> vm.refresh(force = true)
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = surface,
                tonalElevation = 0.dp
            ) {
                // On a match route the pattern "partido/{id}" equals no tab route, so no tab is
                // selected there either.
                navItems.forEach { item ->
                    // En una ruta de equipo, los tabs NO se marcan activos.
                    val selected = !isTeamRoute && route == item.route
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            if (item.route != route || isTeamRoute) {
                                nav.navigate(item.route) {
                                    // Popping to "inicio" while saving state keeps the back stack
                                    // shallow, so detail screens opened from a tab are dropped;
                                    // restoreState brings back the saved state of the tab being
                                    // entered, and launchSingleTop avoids a second copy of it.
                                    popUpTo("inicio") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                        icon = { Icon(item.icon, contentDescription = item.label) },
                        label = { Text(item.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = green,
                            selectedTextColor = green,
                            unselectedIconColor = textDim,
                            unselectedTextColor = textDim,
                            indicatorColor = green.copy(alpha = 0.18f)
                        )
                    )
                }
            }
        },
        containerColor = bg
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = "inicio",
            modifier = Modifier.padding(inner)
        ) {
            // "inicio" and "posiciones" render the same standings object; each call receives the
            // destination's scope and back stack entry.
            composable("inicio") { standings(this, it) }
            composable("posiciones") { standings(this, it) }
            composable("chivas") { chivas(this, it) }
            composable("equipos") { teams(this, it) }
            composable("equipo/{id}") { teamRoute(this, it) }
            composable("partido/{id}") {
                // Match state comes from one shared view model flow, so the screen receives
                // whatever match was loaded last together with the id from the route; onLoad does
                // not force a reload, while onRetry does.
                MatchDetailScreen(
                    matchId = it.arguments?.getString("id").orEmpty(),
                    state = match,
                    onLoad = { id -> vm.loadMatch(id) },
                    onRetry = { id -> vm.loadMatch(id, force = true) },
                    onTeamClick = { goTeam(nav, it) },
                    onNavigate = { r ->
                        nav.navigate(r) {
                            // Same options as the tab bar, so leaving a match for a tab route
                            // behaves like tapping that tab.
                            popUpTo("inicio") { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onBack = { nav.popBackStack() }
                )
            }
        }
    }
}

/**
 * The team's id is placed into the route unchanged and read back in the "equipo/{id}" destination
 * as its "id" argument.
 */
internal fun goTeam(nav: NavHostController, team: Team) {
    nav.navigate("equipo/${team.id}")
}

/**
 * Like goTeam, the id is inserted into the route as given and arrives as the "id" argument of
 * "partido/{id}".
 */
internal fun goMatch(nav: NavHostController, matchId: String) {
    nav.navigate("partido/$matchId")
}

/**
 * Barra superior: en rutas de detalle muestra el botón de regreso; en los tabs, la marca
 * (insignia "MX" sobre verde + "FUT" y "MX"). A la derecha, una insignia y el botón de
 * refrescar. Fondo `bg.copy(alpha=0.94f)`.
 */
@Composable
private fun SyviBexTopBar(
    showBack: Boolean,
    onBack: () -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit
) {
    Surface(color = bg.copy(alpha = 0.94f)) {
        // statusBarsPadding comes before the inner padding, so the 9 dp vertical gap is measured
        // from below the status bar rather than from the top of the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both branches start the row, so the back button takes the place of the brand on
            // detail screens.
            if (showBack) {
                IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                    BackIcon()
                }
                Spacer(Modifier.width(6.dp))
            } else {
                // Marca: insignia "MX" sobre verde + "FUT" en texto principal y "MX" en verde.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(green),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "MX",
                            color = Color(0xFF03150B),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = MaterialTheme.typography.titleLarge.fontFamily
                        )
                    }
                    Spacer(Modifier.width(9.dp))
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = textMain)) { append("FUT") }
                            withStyle(SpanStyle(color = green)) { append("MX") }
                        },
                        style = MaterialTheme.typography.titleLarge,
                        letterSpacing = 1.2.sp
                    )
                }
            }

            // The weighted spacer takes all remaining width, pushing the badge and the refresh
            // button to the right edge.
            Spacer(Modifier.weight(1f))

            // Insignia a la derecha, antes del botón de refrescar.
            Surface(
                shape = RoundedCornerShape(50),
                color = green.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, green.copy(alpha = 0.22f))
            ) {
                TopBarBadge()
            }

            Spacer(Modifier.width(4.dp))

            // onRefresh is the route-aware lambda passed from SyviBexApp, so this button reloads
            // the match, the team or everything, depending on the screen.
            IconButton(onClick = onRefresh, modifier = Modifier.size(36.dp)) {
                RefreshIcon(spinning = refreshing)
            }
        }
    }
}

/**
 * The content description gives screen readers a label for the back button, which has no visible
 * text.
 */
@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Regresar", tint = textMain)
}

/**
 * The badge text is fixed; its 10 by 5 dp padding sets the pill's size inside the rounded Surface.
 */
@Composable
private fun TopBarBadge() {
    Text(
        "LIGA MX",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = green,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp
    )
}

/** Turns while something reloads, so a tap on refresh shows that it took. */
@Composable
private fun RefreshIcon(spinning: Boolean) {
    // The infinite transition only exists while spinning is true; when it turns false the branch
    // leaves composition, the angle drops to 0 and the next spin restarts from 0. With a 900 ms
    // linear tween one turn is 360 degrees, so after 450 ms the angle is 180.
    val angle = if (spinning) {
        rememberInfiniteTransition(label = "refresh").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "angle"
        ).value
    } else 0f
    Icon(Icons.Outlined.Refresh, contentDescription = "Actualizar", tint = textMain, modifier = Modifier.rotate(angle))
}
