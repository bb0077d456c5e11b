/*
 * Holds what the dashboard screen shows: load flags, data and error.
 */
package mx.syvibex.app

import mx.syvibex.app.data.DashboardData

data class DashboardUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val data: DashboardData? = null,
    val error: String? = null,
)
