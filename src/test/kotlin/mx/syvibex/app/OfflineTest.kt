package mx.syvibex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With nothing listening the first load fails; retry succeeds once the server is up. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    init {
        // A port that was free a moment ago: nothing answers there.
        System.setProperty("syvibex.host", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun errorViewThenRetrySucceeds() {
        waitFor("No pudimos obtener la tabla de posiciones. Revisa tu conexión.")
        StubServer().use { stub ->
            System.setProperty("syvibex.host", stub.base)
            compose.onNodeWithText("Reintentar").performClick()
            waitFor("POSICIONES")
        }
    }
}
