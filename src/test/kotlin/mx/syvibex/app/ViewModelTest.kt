/*
 * Tests the view model's loading, refreshing and stale-response handling against a local fixture
 * server whose JSON replies are chosen by request path. Each test builds its own view model after
 * the host property is set, drives it through calls such as refresh, loadTeam and loadMatch, and
 * polls its state flows until the expected change appears.
 */
package mx.syvibex.app

import androidx.lifecycle.viewModelScope
import java.time.Year
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    /**
     * Cleared by a test to make every path return null, so the next request fails.
     */
    private var up = true
    private val slow = CountDownLatch(1)
    private val server = FixtureServer { path ->
        when {
            !up -> null
            // Requests for club 7 and match 7 block until the latch is released, so they finish
            // after any newer request.
            path == "$SITE/teams/7" || path == "$SITE/summary?event=7" -> null.also { slow.await() }
            path == "$SITE/summary?event=9" -> """{"header":{"id":"9","competitions":[{"competitors":[{},{}]}]}}"""
            // The standings path carries the current year, so this fixture matches only when the
            // request is built from Year.now().
            path == "/apis/v2/sports/soccer/mex.1/standings?season=${Year.now().value}" ->
                """{"children":[{"standings":{"entries":[{"team":{"id":"5"},"stats":[{"name":"rank","value":1}]}]}}]}"""
            path == "$SITE/teams/5" -> """{"team":{"id":"5","displayName":"Cinco"}}"""
            path == "$SITE/teams/5/schedule" -> """{"events":[]}"""
            path == "$SITE/teams/5/roster" -> """{"athletes":[]}"""
            else -> null
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" if the condition is still false after 10
     * seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Before
    fun start() {
        // An unconfined Main dispatcher starts coroutines eagerly, so states like loading or
        // refreshing can be read right after the call that sets them.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Set before each test builds its view model, so requests go to this fixture server.
        System.setProperty("syvibex.host", server.base)
    }

    @After
    fun stop() {
        Dispatchers.resetMain()
        server.close()
    }

    @Test
    fun firstLoadShowsLoadingAndLaterOnesRefreshingAndAFailedRefreshKeepsTheData() {
        val vm = SyviBexViewModel()
        assertTrue(vm.uiState.value.loading)
        assertFalse(vm.uiState.value.refreshing)
        await { vm.uiState.value.data != null }
        val data = vm.uiState.value.data
        // From here every path returns null, so the forced refresh fails.
        up = false
        vm.refresh(force = true)
        assertTrue(vm.uiState.value.refreshing)
        assertFalse(vm.uiState.value.loading)
        await { !vm.uiState.value.refreshing }
        // The earlier data object must survive the failed refresh unchanged.
        assertSame(data, vm.uiState.value.data)
        assertNotNull(vm.uiState.value.error)
    }

    @Test
    fun theSameClubIsNotReloadedUnlessForced() {
        val vm = SyviBexViewModel()
        vm.loadTeam("5")
        await { vm.teamState.value.data != null }
        val shown = vm.teamState.value
        vm.loadTeam("5")
        // A repeat load without force leaves the very same state instance.
        assertSame(shown, vm.teamState.value)
        vm.loadTeam("5", force = true)
        assertTrue(vm.teamState.value.loading)
        await { vm.teamState.value.data != null }
        // One roster request from the first load plus one from the forced reload.
        assertEquals(2, server.hitsOf("$SITE/teams/5/roster"))
    }

    @Test
    fun anOlderRequestEndingLateDoesNotOverwriteTheNewerClubOrMatch() {
        val vm = SyviBexViewModel()
        vm.loadTeam("7")
        vm.loadMatch("7")
        // Both slow requests must reach the server before the newer loads start.
        await { server.hitsOf("$SITE/teams/7") + server.hitsOf("$SITE/summary?event=7") == 2 }
        vm.loadTeam("5")
        vm.loadMatch("9")
        await { vm.teamState.value.data != null && vm.matchState.value.data != null }
        slow.countDown()
        // Waits until the released older requests have finished and no child jobs remain.
        await { vm.viewModelScope.coroutineContext[Job]!!.children.none() }
        assertEquals("5", vm.teamState.value.data?.team?.id)
        assertNull(vm.teamState.value.error)
        assertEquals("9", vm.matchState.value.data?.match?.id)
        assertNull(vm.matchState.value.error)
    }
}
