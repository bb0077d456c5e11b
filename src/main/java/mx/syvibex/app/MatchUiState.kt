/*
 * Holds one match screen's state: loading flag, loaded detail or error.
 */
package mx.syvibex.app

import mx.syvibex.app.data.MatchDetail

data class MatchUiState(
    val loading: Boolean = false,
    val data: MatchDetail? = null,
    val error: String? = null,
)
