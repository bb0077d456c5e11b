/*
 * UI tests that drive the real MainActivity under Robolectric against one stub server shared by
 * the whole class, started before the first test and stopped after the last. Each test waits for
 * the dashboard's POSICIONES heading, then moves through tabs, clubs and a match by their visible
 * text, scrolling the lists so that off-screen rows get composed. The stub's request log lets a
 * test check that a refresh really reaches the server.
 */
package mx.syvibex.app

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job through the real MainActivity, against the stub server's league. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 20 seconds for any node with the text, matched exactly or as a substring,
     * and fails the test when time runs out.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the screen's list until [text] is in view: lists compose only what is in view. */
    private fun find(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        .let { compose.onNodeWithText(text).performScrollTo() }

    /**
     * Only selectable nodes match, so the tab is clicked rather than some other node that shows
     * the same text.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * Counts every request the stub has logged whose text contains the standings path, whatever
     * season it asks for.
     */
    private fun standingsRequests() = stub.requests.count { "/standings?" in it }

    @Test
    fun startShowsTheStandings() {
        waitFor("POSICIONES")
        find("Pumas UNAM")
        // 22 games in the played column are 11 matches.
        find("11 partidos")
    }

    @Test
    fun tablaTabShowsTheTable() {
        waitFor("POSICIONES")
        tab("Tabla")
        compose.onNode(hasText("Tabla") and isSelectable()).assertIsSelected()
        find("Cruz Azul")
    }

    @Test
    fun chivasNewsOpenInTheBrowserAndTheButtonOpensTheClub() {
        waitFor("POSICIONES")
        tab("Chivas")
        val headline = "Chivas & América: todo listo para la vuelta del Clásico Nacional"
        waitFor("NOTICIAS DE LAS")
        find(headline).performClick()
        // Robolectric records the activity start instead of opening a browser, so the test reads
        // back the intent that would have been sent.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.mediotiempo.com/futbol/liga-mx/chivas-america-clasico-vuelta?ref=gn&utm=rss", intent.dataString)
        // After the news, the club button has to lead to the club view, which is confirmed by its
        // rank line.
        find("Vista del equipo · próximamente").performClick()
        waitFor("2º en Liga MX")
    }

    @Test
    fun equiposShowsOneCardPerClub() {
        waitFor("POSICIONES")
        tab("Equipos")
        waitFor("6 Clubes")
        find("Monterrey")
    }

    @Test
    fun aClubOpensWithItsFiguresMatchesAndSquad() {
        waitFor("POSICIONES")
        find("Guadalajara").performClick()
        waitFor("2º en Liga MX")
        find("1-1-0 en casa · 1-0-1 de visita")
        find("2 – 1")
        // The squad's groups are headed by the position's name.
        find("PORTERO")
        find("Iván Robles")
    }

    @Test
    fun aMatchOpensFromItsClubAndItsClubsFromIt() {
        openMatch()
        find("Posesión")
        find("55%")
        find("Gol de penal")
        find("Alejandro Zúñiga")
        find("Pumas UNAM").performClick()
        waitFor("6º en Liga MX")
    }

    @Test
    fun refreshForcesAReload() {
        waitFor("POSICIONES")
        val before = standingsRequests()
        // Within the five-minute cache only a forced load asks the server again.
        compose.onNodeWithContentDescription("Actualizar").performClick()
        // Waits until the count rises above the value read before the tap.
        compose.waitUntil(20_000) { standingsRequests() > before }
    }

    @Test
    fun backLeavesEachDetail() {
        openMatch()
        compose.onNodeWithContentDescription("Regresar").performClick()
        find("2º en Liga MX")
        compose.onNodeWithContentDescription("Regresar").performClick()
        find("POSICIONES")
    }

    private fun openMatch() {
        waitFor("POSICIONES")
        find("Guadalajara").performClick()
        waitFor("2º en Liga MX")
        find("2 – 1")
        // On the score itself: the clubs beside it open the clubs.
        compose.onNodeWithText("2 – 1", useUnmergedTree = true).performClick()
        waitFor("Pumas UNAM")
        find("Estadio Akron · Zapopan, México")
    }

    companion object {
        /**
         * Set in startStub, before any test's rule launches the activity.
         */
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer()
            // The app reads its host from this system property, so it must be set before
            // MainActivity starts.
            System.setProperty("syvibex.host", stub.base)
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.close()
    }
}
