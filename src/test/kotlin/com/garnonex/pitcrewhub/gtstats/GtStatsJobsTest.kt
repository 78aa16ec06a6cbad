/*
 * Tests game sign-in, saved drivers, a month's stats with their DR history, the DR trend exports
 * and the two-driver comparison against the stubs server. The setup shares a temporary home with
 * the other test classes and starts the server once. JUnit builds a fresh instance for each test,
 * so auth, drivers and the error and screen state start new each time, while the database and
 * saved credentials behind them persist across tests. That is why most tests call signIn first: it
 * runs the app's token sign-in through ComposableSingletons and leaves its outcome in error and
 * screen.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garnonex.pitcrewhub.AppScreen
import com.garnonex.pitcrewhub.ComposableSingletons
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.toStatsResponse
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.renderUntilShown
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Game sign-in, saved drivers, a month's stats, the DR trend and the comparison, against the stand-in. */
class GtStatsJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            if (!System.getProperty("user.home").contains("pitcrewhub-test")) {
                System.setProperty("user.home", Files.createTempDirectory("pitcrewhub-test").toString())
            }
            // One JVM runs every test class: the server may already be up.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }

        const val ACE = "3477001"
        const val BLUE = "3477002"
        /**
         * A getter, so each sign-in gets an expiry one hour after the moment it is read, in epoch
         * seconds.
         */
        val expiry get() = System.currentTimeMillis() / 1000 + 3600
    }

    private val auth = SonyAuthService()
    private val drivers = DriverManagementService(auth)
    private val error = mutableStateOf<String?>(null)
    /**
     * Starts on the login screen, so a successful sign-in shows up as a switch to GtStats.
     */
    private val screen = mutableStateOf(AppScreen.SonyLogin)

    /**
     * coroutineScope returns only after every coroutine that signInWithSonyToken launches in it
     * has finished, so the state holders are final when signIn returns.
     */
    private fun signIn(userId: String, token: String) = runBlocking {
        coroutineScope {
            ComposableSingletons.AppKt.signInWithSonyToken(
                this, auth, drivers, {}, mutableStateOf(false), error, screen, userId, token, expiry
            )
        }
    }

    @Test
    fun `sign-in with a token saves the driver, makes it active and opens GtStats`() = runBlocking {
        // A successful sign-in clears error, opens GtStats, makes the driver active and saves it
        // with its nickname.
        signIn(ACE, "tok-ace-7f3a")
        assertNull(error.value)
        assertEquals(AppScreen.GtStats, screen.value)
        assertEquals(ACE, drivers.getActiveDriverId())
        assertTrue(auth.checkExistingSession())
        assertEquals("Ace Racer", drivers.getAllSavedDrivers().single { it.userId == ACE }.nickname)
    }

    @Test
    fun `a rejected token shows the error and leaves nothing saved`() = runBlocking {
        // A refused token leaves the error prefix, keeps the login screen and stores no token,
        // session or profile.
        signIn("3477003", "not-a-token")
        assertTrue(error.value!!.startsWith("Failed to load player stats"))
        assertEquals(AppScreen.SonyLogin, screen.value)
        assertNull(auth.getAccessToken())
        assertFalse(auth.isDriverSessionValid("3477003"))
        assertNull(getAppDatabase().playerStatsDao().getProfileByUserId("3477003"))
    }

    @Test
    fun `a browser cookie signs in, an unknown one is refused`() = runBlocking {
        assertTrue(drivers.addDriverByCredentials("unknown-cookie").isFailure)
        // The cookie is accepted even with spaces around it; the driver it resolves to becomes
        // active with a valid session.
        val profile = drivers.addDriverByCredentials(" js-blue-4e10 ").getOrThrow()
        assertEquals(BLUE, profile.userId)
        assertTrue(auth.isDriverSessionValid(BLUE))
        assertEquals(BLUE, drivers.getActiveDriverId())
    }

    @Test
    fun `a driver added by profile URL is saved and active, then switched from and deleted`() = runBlocking {
        signIn(ACE, "tok-ace-7f3a")
        // The numeric id in the profile path becomes the saved, active driver.
        assertTrue(drivers.addDriverByUrlOrId("https://www.gran-turismo.com/us/gt7/user/mymenu/3477004/profile").isSuccess)
        assertEquals("3477004", drivers.getActiveDriverId())
        assertEquals("Late Brake", drivers.getAllSavedDrivers().single { it.userId == "3477004" }.nickname)
        // The added driver has no token of its own: the signed-in session reads its stats.
        assertFalse(auth.isDriverSessionValid("3477004"))
        // Text without a profile id is refused.
        assertTrue(drivers.addDriverByUrlOrId("see my profile").isFailure)

        // Switching the active driver also changes the user id the auth service reports.
        drivers.setActiveDriverId(ACE)
        assertEquals(ACE, auth.getUserId())
        drivers.deleteDriver("3477004")
        assertTrue(drivers.getAllSavedDrivers().none { it.userId == "3477004" })
        // Deleting the driver also removes its DR history, stored under its online id.
        assertTrue(getAppDatabase().playerStatsDao().getAllHistory("latebrake").isEmpty())
        drivers.deleteDriver(ACE)
        // Deleting the active driver leaves some other driver, or none, active.
        assertTrue(drivers.getActiveDriverId() != ACE)
    }

    @Test
    fun `stats of a month come from the game and their DR readings are kept`() = runBlocking {
        signIn(ACE, "tok-ace-7f3a")
        val stats = mutableStateOf<SonyAuthService.StatsResponse?>(null)
        val history = mutableStateOf<List<SonyAuthService.StatEntry>>(emptyList())
        val months = mutableStateOf<Set<Pair<Int, Int>>>(emptySet())
        val today = LocalDate.now()
        val last = today.minusMonths(1)
        // Wraps loadStats: the current year and month go in as today, the requested month
        // separately, with a forced refresh; months collects the months loaded so far.
        suspend fun load(year: Int, month: Int) = loadStats(
            auth, error, mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf<PlayerProfileEntity?>(null), mutableStateOf(null), mutableStateOf(emptyList()), stats,
            mutableStateOf(null), drivers, mutableStateOf(emptyList()), history, mutableStateOf(emptyList()),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false),
            today.year, today.monthValue, months, year, month, manualRefresh = true
        )
        // Last month loads first and the current month second, so both months' readings reach the
        // database before it is checked.
        load(last.year, last.monthValue)
        val lastMonth = stats.value!!
        load(today.year, today.monthValue)
        assertNull(error.value)
        val now = stats.value!!
        assertEquals("ace_psn", now.user!!.np_online_id)
        assertTrue(now.stats.all { it.date.startsWith("%04d-%02d".format(today.year, today.monthValue)) })
        // Races count up to the month's end, so the later month has at least as many.
        assertTrue(now.sports_mode!!.race_count >= lastMonth.sports_mode!!.race_count)
        // The stored history for ace_psn must hold every date from both months and match the
        // history state.
        val kept = getAppDatabase().playerStatsDao().getAllHistory("ace_psn").map { it.date }.toSet()
        assertTrue(kept.containsAll(now.stats.map { it.date } + lastMonth.stats.map { it.date }))
        assertEquals(kept, history.value.map { it.date }.toSet())
        assertTrue((last.year to last.monthValue) in months.value)
    }

    @Test
    fun `the DR change of the day counts from the day's first reading, else from the last earlier one`() {
        val first = SonyAuthService.StatEntry("2026-03-02", 4, 0.5f, entry_type = "FIRST")
        val earlier = SonyAuthService.StatEntry("2026-03-01", 4, 0.25f)
        val start = calculatePreciseDr(4, 0.5f)
        // With a FIRST reading on the day, the change is the current value minus that reading,
        // flagged true: current = start + 120 gives 120 to true.
        assertEquals((start + 120) - start to true, computeDailyDrChange(listOf(earlier, first), "2026-03-02", start + 120))
        // Without one, the change counts from the last earlier reading, flagged false:
        // calculatePreciseDr(4, 0.5f) minus calculatePreciseDr(4, 0.25f).
        assertEquals(start - calculatePreciseDr(4, 0.25f) to false, computeDailyDrChange(listOf(earlier), "2026-03-02", start))
        // With no readings at all, there is no change: null, flagged false.
        assertEquals(null to false, computeDailyDrChange(emptyList(), "2026-03-02", start))
    }

    @Test
    fun `the DR trend copies as a table and renders as an image`() = runBlocking {
        val entries = listOf(
            SonyAuthService.StatEntry("2026-03-01", 4, 0.25f, 5),
            SonyAuthService.StatEntry("2026-03-05", 4, 0.75f, 5)
        )
        var copied = ""
        // Records the copied text so the test can read what copyProgressTable put on the
        // clipboard.
        val clipboard = object : ClipboardManager {
            override fun setText(annotatedString: AnnotatedString) { copied = annotatedString.text }
            override fun getText(): AnnotatedString = AnnotatedString(copied)
        }
        copyProgressTable(entries, "Ace", 5, 0.1f, "A", "30d", MeasurementSystem.METRIC, clipboard, mutableStateOf(null))
        val lines = copied.lines()
        assertTrue(lines.first().contains("Ace"))
        // The live rating replaces the last reading: class A.
        assertTrue(lines.any { it.contains("Class A") && it.contains(formatPointsNumber(calculatePreciseDr(5, 0.1f))) })
        // One " | DR " line per reading, so two here.
        assertEquals(2, lines.count { it.contains(" | DR ") })
        // The export returns PNG bytes, decoded here to check the 1200 by 675 size.
        val png = DrChartImageExporter.exportChartToPng(entries, "Ace", null, null, "A", "30d", MeasurementSystem.METRIC)!!
        val image = javax.imageio.ImageIO.read(png.inputStream())
        assertEquals(1200 to 675, image.width to image.height)
    }

    @Test
    fun `two drivers compare side by side - the friend from the backend's snapshot, the follow lists from the game`() = runBlocking {
        // BLUE signs in first and pushes its stats to the backend, so the friend snapshot that ACE
        // reads later exists.
        signIn(BLUE, "tok-blue-22d8")
        val (year, month) = LocalDate.now().let { it.year to it.monthValue }
        val blue = auth.fetchDriverStats(year, month, BLUE)!!
        auth.syncStatsWithBackend(auth.fetchUserProfile(BLUE)!!, blue, blue.stats)
        signIn(ACE, "tok-ace-7f3a")
        val friend = auth.fetchFriendsProfilesFromBackend().single { it.userId == BLUE }.toStatsResponse()
        assertEquals(blue.user!!.driver_rating, friend.user!!.driver_rating)
        assertEquals(blue.sports_mode, friend.sports_mode)
        assertEquals(blue.sport_race_stats.find { it.type == 1 }?.race, friend.sport_race_stats.find { it.type == 1 }?.race)
        // The following list is checked in order, the followers only as a set.
        assertEquals(listOf(BLUE, "3477004"), auth.fetchFollowUsers(ACE, followers = false)!!.map { it.user_id })
        assertEquals(setOf(BLUE, "3477003"), auth.fetchFollowUsers(ACE, followers = true)!!.map { it.user_id }.toSet())
        assertNotNull(auth.fetchDriverStats(year, month, BLUE))
        // Ends the block with Unit, so the test method returns void, which JUnit Jupiter requires
        // of a test.
        Unit
    }

    @Test
    fun `the comparison screen shows both drivers' races of the current month`() {
        signIn(ACE, "tok-ace-7f3a")
        val now = LocalDate.now()
        // Fetches each driver's race count with a forced refresh, ACE first, for comparison with
        // the screen.
        val races = listOf(ACE, "3477004").map { id ->
            runBlocking { auth.fetchDriverStats(now.year, now.monthValue, id, forceRefresh = true)!!.sports_mode!!.race_count.toString() }
        }
        // The scene is 4000 pixels tall so the whole comparison lays out in one frame.
        val scene = ImageComposeScene(1280, 4000) { StatsComparisonScreen(auth, "3477004", onBack = {}) }
        try {
            val texts = renderUntilShown(scene, "Races")
            // The two texts after the Races label are the two drivers' counts, in the same order
            // as fetched.
            assertEquals(races, texts.drop(texts.indexOf("Races") + 1).take(2))
        } finally {
            // Closes the scene even when an assertion fails, releasing its rendering resources.
            scene.close()
        }
    }
}
