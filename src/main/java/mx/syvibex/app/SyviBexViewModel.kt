/*
 * Loads dashboard, team and match data from the repository on the view-model scope and publishes
 * each through its own read-only StateFlow. Each load first marks its state as loading, then
 * replaces it with the data or with the exception message, falling back to a Spanish default. Team
 * and match loads keep their coroutine so that a new request cancels the previous one. They skip
 * loading when the wanted id is already shown, unless forced.
 */
package mx.syvibex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.syvibex.app.data.EspnRepository

class SyviBexViewModel : ViewModel() {
    private val repository = EspnRepository()
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()
    private val _teamState = MutableStateFlow(TeamUiState())
    val teamState: StateFlow<TeamUiState> = _teamState.asStateFlow()
    private val _matchState = MutableStateFlow(MatchUiState())
    val matchState: StateFlow<MatchUiState> = _matchState.asStateFlow()
    /**
     * These hold the last launched team and match loads so that the next call can cancel them.
     */
    private var teamJob: Job? = null
    private var matchJob: Job? = null

    init {
        refresh()
    }

    fun refresh(force: Boolean = false) {
        viewModelScope.launch {
            // The full loading flag is set only before any data has arrived. Later calls set
            // refreshing and keep the old data on screen, so a second call gives loading=false and
            // refreshing=true.
            _uiState.update { it.copy(loading = it.data == null, refreshing = it.data != null, error = null) }
            runCatching { repository.loadDashboard(force) }
                .onSuccess { data ->
                    _uiState.value = DashboardUiState(loading = false, refreshing = false, data = data)
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure the previous data stays in place and only the message is
                        // added.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = error.message ?: "No pudimos cargar los datos.",
                        )
                    }
                }
        }
    }

    fun loadTeam(id: String, force: Boolean = false) {
        // Only loaded data is compared. While a team is still loading its data is null, so a
        // repeat call for the same id cancels and restarts the load.
        if (!force && _teamState.value.data?.team?.id == id) return
        teamJob?.cancel()
        teamJob = viewModelScope.launch {
            // Replacing the whole state drops the previous team and error, so an old team never
            // shows while a new id loads.
            _teamState.value = TeamUiState(loading = true)
            runCatching { repository.loadTeam(id, force) }
                .onSuccess { data ->
                    _teamState.value = TeamUiState(loading = false, data = data)
                }
                .onFailure { error ->
                    // A cancelled job rethrows, so it leaves the newer request's state alone.
                    if (error is CancellationException) throw error
                    _teamState.value = TeamUiState(
                        loading = false,
                        error = error.message ?: "No pudimos cargar el equipo.",
                    )
                }
        }
    }

    fun loadMatch(id: String, force: Boolean = false) {
        if (!force && _matchState.value.data?.match?.id == id) return
        matchJob?.cancel()
        matchJob = viewModelScope.launch {
            _matchState.value = MatchUiState(loading = true)
            runCatching { repository.loadMatchDetail(id, force) }
                .onSuccess { data ->
                    _matchState.value = MatchUiState(loading = false, data = data)
                }
                .onFailure { error ->
                    // A cancelled job rethrows, so it leaves the newer request's state alone.
                    if (error is CancellationException) throw error
                    _matchState.value = MatchUiState(
                        loading = false,
                        error = error.message ?: "No pudimos cargar el partido.",
                    )
                }
        }
    }
}
