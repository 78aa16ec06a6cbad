/*
 * Passes one page of live ranking entries to CrowdsourcedSyncWorker and swallows any Exception it
 * throws, so a failed submission never reaches the caller.
 */
package com.garnonex.pitcrewhub.auth

import com.garnonex.pitcrewhub.gtstats.CrowdsourcedSyncWorker

internal suspend fun opportunisticSyncLiveEntries(
    boardId: String,
    pageIndex: Int,
    entries: List<SonyAuthService.RankingEntry>
) {
    try {
        CrowdsourcedSyncWorker.submitLiveRankingEntries(
            boardId,
            pageIndex,
            entries
        )
    } catch (e: Exception) {
        // Ignored
    }
}
