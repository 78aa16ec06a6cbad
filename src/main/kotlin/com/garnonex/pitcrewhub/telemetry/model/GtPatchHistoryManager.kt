package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.json.Json
import java.io.File

/**
 * Game patch history, read from the cached list in ~/.pitcrewhub/gt_patch_history.json
 * (a [GtPatchHistoryCache]). With no cache, no patch is known.
 */
object GtPatchHistoryManager {
    private val patches: List<GtPatchRelease> by lazy {
        try {
            val file = File(System.getProperty("user.home"), ".pitcrewhub/gt_patch_history.json")
            if (!file.exists()) emptyList()
            else Json { ignoreUnknownKeys = true }.decodeFromString<GtPatchHistoryCache>(file.readText())
                .patches.sortedBy { it.releaseTimestampMillis }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** The latest known patch, or null when none is known. */
    val currentPatchVersion: String?
        get() = patches.lastOrNull()?.version

    /** The patch that was live at [timestampMillis]: the last one released at or before it. */
    fun resolvePatchForTimestamp(timestampMillis: Long): String =
        patches.lastOrNull { it.releaseTimestampMillis <= timestampMillis }?.version ?: "Unknown"
}
