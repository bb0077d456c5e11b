package mx.syvibex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation destination (route, label and icon). */
internal data class NavItem(val route: String, val label: String, val icon: ImageVector)
