/*
 * Tests the game-events features against the stubs server: daily race and time trial listings,
 * leaderboard pages cached by GtSportCacheManager, tier badges, the user's ranks in active events,
 * share posts, the crowdsourced sync worker, cache freshness and the refresh limiter. The
 * companion setup runs once. It reuses a temporary home that another class may already have set,
 * starts the server if needed, and saves game credentials and a session, so each test runs as user
 * 3477001. Some results rest on shared state: P1 times are read from cached first pages, and
 * GtSportRateLimiter and the sync worker are global objects.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.saveSession
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Daily races, time trials, own ranks, shares and the crowdsourced sync, against the stand-in. */
class GtSportEventsTest {
    companion object {
        /**
         * Lives in the companion so the credentials saved once in setup serve every test.
         */
        private val auth = SonyAuthService()

        @JvmStatic
        @BeforeAll
        fun start() {
            // Keeps a home already pointing at a pitcrewhub-test directory, so all test classes in
            // the JVM share one home and its saved data.
            if (!System.getProperty("user.home").contains("pitcrewhub-test")) {
                System.setProperty("user.home", Files.createTempDirectory("pitcrewhub-test").toString())
            }
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
            runBlocking {
                // The expiry is in epoch seconds, one hour ahead: currentTimeMillis / 1000 + 3600.
                auth.saveRawCredentials("3477001", "tok-ace-7f3a", System.currentTimeMillis() / 1000 + 3600)
                saveSession("discord-session", "tester", "", null, null)
            }
        }
    }

    @Test
    fun `daily races are listed with their settings and a leaderboard page that is cached`() = runBlocking {
        // activeDailyRaces returns a pair: races running now and races yet to start.
        val (active, future) = activeDailyRaces(auth)
        assertEquals(listOf("Daily Race A", "Daily Race B", "Daily Race C"), active.map { it.title })
        assertEquals(3, future.size)
        val nowSec = System.currentTimeMillis() / 1000
        // A race counts as running when start <= now < end; the end is exclusive.
        assertTrue(active.all { it.startSeconds <= nowSec && nowSec < it.endSeconds })
        assertTrue(future.all { it.startSeconds > nowSec })
        // Track names come from files/course.csv.
        assertTrue(active.all { !it.trackName.startsWith("Course #") && it.trackName != "Gran Turismo Track" })
        val race = active.first()
        // Loads the first page, index 0; the non-null assertion expects the server to answer.
        val page = loadDailyRanksPage(auth, race, 0, false)!!
        // Ranks on the first page run 1, 2, ..., n with no gaps.
        assertEquals((1..page.entries.size).toList(), page.entries.map { it.rank })
        assertEquals("-", page.entries.first().gapStr)
        // The gold target is P1's time plus 3%: a P1 of 1:30.000 is 90 000 ms, times 1.03 gives 92
        // 700 ms, which formatScoreMs renders.
        assertEquals(formatScoreMs((parseLapTimeToMs(page.entries.first().timeStr) * 1.03).toLong()), page.goldTarget)
        // Loading the page has also stored it in the cache under the race's board id and page 0.
        assertNotNull(GtSportCacheManager.loadDailyRaceRanks(race.boardId, 0, false))
        // The driver searched for by name is on the second page.
        val (pageIndex, rank) = findDailyRacePageByName(auth, race, "ace_psn")!!
        // Page indexes are zero-based, so 1 is the second page, and the rank found lies beyond the
        // first page's entries.
        assertEquals(1, pageIndex)
        assertTrue(rank > page.entries.size)
    }

    @Test
    fun `a time trial's board loads page by page and a time gets its tier`() = runBlocking {
        val trials = mutableStateOf(activeTimeTrials(auth))
        val tt = trials.value.single()
        val selected = mutableStateOf(tt.id)
        val top = mutableStateOf<Long?>(null)
        val top10 = mutableStateOf<List<TimeTrialLeaderboardEntry>?>(null)
        // Wraps loadRanksPage with fresh state holders; the test reads back only trials, top and
        // top10, and page is zero-based.
        suspend fun load(page: Int) = loadRanksPage(
            this, auth, trials, selected, mutableStateOf(null), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(false), top, top10, mutableStateOf(null), mutableStateOf(null), tt.boardId, page, false
        )
        load(0)
        // After page 0, top holds P1's time in milliseconds.
        val p1 = top.value!!
        assertEquals(10, top10.value!!.size)
        load(1)
        // Loading page 1 replaces the selected trial's leaderboard in trials with the second
        // page's entries.
        val second = trials.value.single().leaderboard
        assertTrue(second.first().rank > 10 && parseLapTimeToMs(second.first().timeStr) > p1)
        suspend fun tier(ms: Long, rank: Int) = resolveTimeTrialTierBadge(tt.boardId, ms, rank, tt.goldTarget, tt.silverTarget, tt.bronzeTarget, "", true, auth)
        // With no target match decisive, the gap to P1 picks the badge: 2% slower at rank 30 is
        // Gold, 8% slower at rank 150 is Bronze, and 20% slower at rank 60 falls to the top-100
        // label; for a P1 of 90 000 ms these are 91 800, 97 200 and 108 000 ms.
        assertTrue(tier((p1 * 1.02).toLong(), 30).startsWith("Gold"))
        assertTrue(tier((p1 * 1.08).toLong(), 150).startsWith("Bronze"))
        assertEquals("Top 100 Leaderboard 🏅", tier((p1 * 1.2).toLong(), 60))
        // Target times, when the board has them, decide before the gap to P1.
        assertTrue(resolveTimeTrialTierBadge(tt.boardId, 95_000, 500, "1:35.500", "1:36.000", "1:40.000", "", false, auth).startsWith("Gold"))
    }

    @Test
    fun `my rank, gap to P1 and tier show for each active event`() = runBlocking {
        // P1 comes from the boards' first pages, as the Daily Races and Time Trials screens cache them.
        activeDailyRaces(auth).first.forEach { loadDailyRanksPage(auth, it, 0, false) }
        val trials = mutableStateOf(activeTimeTrials(auth))
        // Loads the trial's first page so its P1 is cached before the user's ranks are computed.
        loadRanksPage(
            this, auth, trials, mutableStateOf(trials.value.single().id), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), trials.value.single().boardId, 0, false
        )
        // fetchDriverStats takes a year and a month, then the user id.
        val user = auth.fetchDriverStats(2026, 1, "3477001")!!.user
        val ranks = loadUserActiveEventRanks(auth, "3477001", user)
        // Events come back as the daily races first, then the time trial.
        assertEquals(listOf("Daily Race", "Daily Race", "Daily Race", "Time Trial"), ranks.map { it.eventType })
        ranks.forEach { r ->
            assertTrue(r.rank > 1 && r.rankDisplay == "Rank #${r.rank}")
            // The gap to P1 is signed with "+" and is never zero.
            assertTrue(r.deltaToP1.startsWith("+") && r.deltaToP1 != "+0.000 s")
            assertTrue(r.scoreMs > parseLapTimeToMs(r.p1TimeStr))
        }
    }

    @Test
    fun `the share buttons post to the backend`() = runBlocking {
        val ranks = loadUserActiveEventRanks(auth, "3477001", auth.fetchDriverStats(2026, 1, "3477001")!!.user)
        var ok = false
        // The callback receives the success flag; the ranks are passed in through state.
        shareGtActiveEvents("c-results", "Ace Racer", { ok = it }, mutableStateOf(ranks))
        assertTrue(ok)
        // The server records each post body by share kind; the latest active-events post must name
        // the first event.
        assertTrue(stubs.discordShares["active-events"]!!.last().contains(ranks.first().eventTitle))
        val tt = activeTimeTrials(auth).single()
        val entry = shareEntry(1, "Driver 001", "1:28.264", "-", "911 RSR", "100.00%", "")
        shareTimeTrialToChannel("c-results", tt, listOf(entry), entry) { ok = it }
        assertTrue(ok && stubs.discordShares["timetrial"]!!.last().contains(tt.trackName))
    }

    @Test
    fun `the sync worker registers the live events, then reads and submits the page the backend leases`() = runBlocking {
        val before = stubs.syncedPages.keys.toSet()
        // The first run returns 1 and adds exactly one "board:page" key to the synced pages, which
        // the next line splits.
        assertEquals(1L, CrowdsourcedSyncWorker.runOnce(auth))
        val (board, page) = (stubs.syncedPages.keys - before).single().split(":")
        assertTrue(board in stubs.registeredBoards.keys)
        val live = auth.fetchLiveLeaderboard(board, page.toInt(), false)!!
        val synced = auth.fetchBackendLeaderboardResult(board, page.toInt())!!.entries
        // The page the worker submitted must equal the live page entry by entry in display rank
        // and score.
        assertEquals(live.map { it.display_rank to it.score }, synced.map { it.display_rank to it.score })
        // Discovery is throttled to once every 30 minutes; leases go on.
        assertFalse(EventDiscoveryService.canSubmitUnleasedDiscovery())
        // The second run comes inside the discovery throttle, so no boards are registered, but one
        // more leased page is synced.
        val boards = stubs.registeredBoards.size
        val second = stubs.syncedPages.keys.toSet()
        CrowdsourcedSyncWorker.runOnce(auth)
        assertEquals(boards, stubs.registeredBoards.size)
        assertEquals(1, (stubs.syncedPages.keys - second).size)
    }

    @Test
    fun `cached pages are fresh for 15 minutes`() {
        val now = getCurrentTimeMillis()
        // Freshness lasts 15 minutes, 900 000 ms: a page 899 000 ms old is fresh and one 900 500
        // ms old is stale; a time in the future or a zero timestamp is never valid.
        assertTrue(GtSportCacheManager.isCacheValid(now - 899_000))
        assertFalse(GtSportCacheManager.isCacheValid(now - 900_500))
        assertFalse(GtSportCacheManager.isCacheValid(now + 60_000))
        assertFalse(GtSportCacheManager.isCacheValid(0))
        // Page 3 is saved empty and loads back non-null; page 4 was never saved, so it loads as
        // null.
        GtSportCacheManager.saveTimeTrialRanks("p_rt_10999_001", 3, emptyList())
        assertNotNull(GtSportCacheManager.loadTimeTrialRanks("p_rt_10999_001", 3, false))
        assertNull(GtSportCacheManager.loadTimeTrialRanks("p_rt_10999_001", 4, true))
    }

    @Test
    fun `refreshes are limited to three a minute`() {
        // Assumes all three clicks are free when the test starts: three acquisitions succeed and
        // the fourth is refused, with a cooldown of 1 to 60 seconds left.
        repeat(3) { assertTrue(GtSportRateLimiter.tryAcquire()) }
        assertFalse(GtSportRateLimiter.tryAcquire())
        val state = GtSportRateLimiter.state.value
        assertTrue(state.isLimited && state.availableClicks == 0 && state.remainingCooldownSeconds in 1..60)
    }
}
