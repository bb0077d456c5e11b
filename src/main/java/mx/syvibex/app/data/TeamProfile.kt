package mx.syvibex.app.data

/** Team detail: standing figures, recent form, matches and squad. */
data class TeamProfile(
    val team: Team,
    val nickname: String,
    val standingSummary: String,
    val rank: Int,
    val played: Int,
    val wins: Int,
    val draws: Int,
    val losses: Int,
    val goalsFor: Int,
    val goalsAgainst: Int,
    val goalDiff: Int,
    val points: Int,
    val homeRecord: String,
    val awayRecord: String,
    val form: List<String>,
    val matches: List<Match>,
    val squad: List<SquadPlayer>,
)
