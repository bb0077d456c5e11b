package mx.syvibex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command (mvn test -Dtest=AppStart): the real MainActivity against the stub
 * server, printing the text of the first screen once the dashboard has loaded. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AppStart {
    private val stub = StubServer().also { System.setProperty("syvibex.host", it.base) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = stub.use {
        println("Stub server: ${stub.base}")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("POSICIONES").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config })
            .fetchSemanticsNodes()
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
            .forEach(::println)
    }
}
