package com.garnonex.pitcrewhub.telemetry.model

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.gtstats.GtSportCacheManager
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Game patch history from the app's backend, kept with the time it was fetched in
 * ~/.pitcrewhub/gt_patch_history.json (a [GtPatchHistoryCache]). Each start fetches it, and a run fetches it again
 * once it is past the game-stats caches' 15 minutes; when a fetch fails, the cached list stands (the file's, at a
 * start) until the next try 15 minutes later. With neither, no patch is known.
 */
object GtPatchHistoryManager {
    private const val PATCH_HISTORY_URL = "https://backend.example/api/gtstats/patches"
    private val json = Json { ignoreUnknownKeys = true }
    private var loaded: Pair<File, GtPatchHistoryCache>? = null

    private val patches: List<GtPatchRelease>
        @Synchronized get() {
            val file = File(System.getProperty("user.home"), ".pitcrewhub/gt_patch_history.json")
            val current = loaded?.takeIf { it.first == file }?.second
            if (current != null && GtSportCacheManager.isCacheValid(current.timestamp)) return current.patches
            val cache = try {
                val fetched = runBlocking { getHttpClient().get(PATCH_HISTORY_URL).body<List<GtPatchRelease>>() }
                GtPatchHistoryCache(getCurrentTimeMillis(), fetched.sortedBy { it.releaseTimestampMillis })
                    .also { file.parentFile.mkdirs(); file.writeText(json.encodeToString(it)) }
            } catch (e: Exception) {
                val cached = current ?: try { json.decodeFromString<GtPatchHistoryCache>(file.readText()) } catch (e: Exception) { null }
                GtPatchHistoryCache(getCurrentTimeMillis(), cached?.patches.orEmpty().sortedBy { it.releaseTimestampMillis })
            }
            loaded = file to cache
            return cache.patches
        }

    /** The latest known patch, or null when none is known. */
    val currentPatchVersion: String?
        get() = patches.lastOrNull()?.version

    /** The patch that was live at [timestampMillis]: the last one released at or before it. */
    fun resolvePatchForTimestamp(timestampMillis: Long): String =
        patches.lastOrNull { it.releaseTimestampMillis <= timestampMillis }?.version ?: "Unknown"
}
