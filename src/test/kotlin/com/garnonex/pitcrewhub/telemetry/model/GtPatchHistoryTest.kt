/*
 * Tests GtPatchHistoryManager's current patch and its lap-time lookup against the patch list
 * served by the test server. inNewHome gives each check a new temporary user.home, optionally
 * seeded with a cached history file under .pitcrewhub, and restores the old home afterwards. The
 * expected current version is the entry in gameStatsData with the smallest days_ago.
 * stubs.newPatch injects a later release for one test and is reset in a finally block.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.BeforeAll
import stubs.gameStatsData
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The game's patch history from the stand-in backend, kept in ~/.pitcrewhub/gt_patch_history.json. */
class GtPatchHistoryTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    /**
     * The smallest days_ago is the most recent release in the served list.
     */
    private val latest = gameStatsData.patches.minBy { it.days_ago }.version

    /** Runs [block] with a fresh data folder, holding [cache] if given, as a new start of the app would. */
    private fun inNewHome(cache: GtPatchHistoryCache? = null, block: () -> Unit) {
        val before = System.getProperty("user.home")
        val home = Files.createTempDirectory("pitcrewhub-patch").toFile()
        // The cache file is written before user.home is switched, so it is already there when the
        // manager first reads the new home.
        cache?.let { File(home, ".pitcrewhub").mkdirs(); File(home, ".pitcrewhub/gt_patch_history.json").writeText(Json.encodeToString(it)) }
        System.setProperty("user.home", home.path)
        try { block() } finally { System.setProperty("user.home", before) }
    }

    @Test
    fun `laps recorded before a newer release resolve to the patch live then`() {
        val lapDate = System.currentTimeMillis()
        inNewHome { assertEquals(latest, GtPatchHistoryManager.currentPatchVersion) }
        // The injected release goes live 1 ms after lapDate. The current version becomes "9.99",
        // while a lap timed at lapDate still resolves to the release before it.
        stubs.newPatch = "9.99" to lapDate + 1
        try {
            inNewHome {
                assertEquals("9.99", GtPatchHistoryManager.currentPatchVersion)
                assertEquals(latest, GtPatchHistoryManager.resolvePatchForTimestamp(lapDate))
            }
        } finally {
            stubs.newPatch = null
        }
    }

    @Test
    fun `a start fetches the list again over a cache from an earlier run`() {
        // The cache is stamped with the current time and holds one old release, yet the expected
        // version is still the served latest.
        val cache = GtPatchHistoryCache(System.currentTimeMillis(), listOf(GtPatchRelease("0.9", "2020-01-01", 1_577_836_800_000, "Old")))
        inNewHome(cache) { assertEquals(latest, GtPatchHistoryManager.currentPatchVersion) }
    }
}
