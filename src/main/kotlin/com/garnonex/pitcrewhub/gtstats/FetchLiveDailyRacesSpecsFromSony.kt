package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.coroutineScope

/**
 * Returns (active, future) daily race specs. Both lists are empty when the event folder cannot be
 * fetched.
 */
internal suspend fun fetchLiveDailyRacesSpecsFromSony(
    sonyAuthService: SonyAuthService,
    existingActive: List<DailyRaceSpec>,
    existingFuture: List<DailyRaceSpec>
): Pair<List<DailyRaceSpec>, List<DailyRaceSpec>> {
    // 1. Fetch the event folder whose weekly time trials anchor the discovery
    val folderEvents = sonyAuthService.fetchEventFolder(249, 6)
        ?: return Pair(emptyList(), emptyList())

    val nowSec = getCurrentTimeMillis() / 1000L
    
    // 2. Build a lookup by board id from the cached manifest specs and the existing specs
    val diskManifest = GtSportCacheManager.loadDailyRacesManifest(true)
    val cachedActive = diskManifest?.active ?: emptyList()
    val cachedFuture = diskManifest?.future ?: emptyList()
    val allKnownKnownSpecs = cachedActive + cachedFuture + existingActive + existingFuture
    // Blank board ids fall back to the spec id. On duplicate keys the last entry wins, so existing
    // specs override cached manifest specs.
    val knownSpecsByBoardId = allKnownKnownSpecs.associateBy { it.boardId.ifBlank { it.id } }

    // 3. Collect the weekly time trials in the folder, newest first
    val weeklyTimeTrialEvents = folderEvents
        .filter { event ->
            val key = event.parameters?.event?.event_title_key ?: ""
            key == "OnlineTA_General_Title" && EventDiscoveryService.extractFolderEntryEventId(event) > 0
        }
        .sortedByDescending { it.parameters?.event?.begin_date ?: 0L }

    var activeAnchor: EventDiscoveryService.WeeklyDailyAnchor? = null
    var futureAnchor: EventDiscoveryService.WeeklyDailyAnchor? = null

    // Look at the 4 most recent time trials to find the active and future anchors
    for ((idx, tt) in weeklyTimeTrialEvents.take(4).withIndex()) {
        val ttId = EventDiscoveryService.extractFolderEntryEventId(tt)
        val beginSec = tt.parameters?.event?.begin_date ?: 0L
        if (ttId <= 0 || beginSec <= 0) continue

        // The daily window starts four days after the trial begins and lasts seven days inclusive,
        // e.g. begin 1,000,000 gives 1,345,600 to 1,950,399.
        val dailyStart = beginSec + 4 * 86400L
        val dailyEnd = dailyStart + 7 * 86400L - 1L
        
        // Upper id bound: the next newer time trial's id, else 70 ids past this one
        val maxScan = if (idx > 0) {
            val newerTT = weeklyTimeTrialEvents[idx - 1]
            val newerTTId = EventDiscoveryService.extractFolderEntryEventId(newerTT)
            // Uses 70 ids when the newer trial's id is not higher.
            if (newerTTId > ttId) newerTTId else ttId + 70
        } else {
            ttId + 70
        }

        // Trials are newest first, so the first window covering now becomes the active anchor.
        if (dailyStart <= nowSec && nowSec <= dailyEnd) {
            if (activeAnchor == null) activeAnchor = EventDiscoveryService.WeeklyDailyAnchor(ttId, maxScan, dailyStart, dailyEnd, false)
        } else if (dailyStart > nowSec && (dailyStart - nowSec) <= 604800L) {
            // A future window must begin within 604800 seconds, seven days, of now.
            if (futureAnchor == null) futureAnchor = EventDiscoveryService.WeeklyDailyAnchor(ttId, maxScan, dailyStart, dailyEnd, true)
        } else if (dailyStart <= nowSec) {
            // When no window covers now, the newest ended one becomes the active anchor.
            if (activeAnchor == null) activeAnchor = EventDiscoveryService.WeeklyDailyAnchor(ttId, maxScan, dailyStart, dailyEnd, false)
        }
    }

    // Resolve Active Window specs
    val resolvedActive = activeAnchor?.let {
        coroutineScope { resolveDailyRacesForAnchor(it, knownSpecsByBoardId, sonyAuthService) }
    } ?: emptyList()

    // Resolve Future Window specs
    var resolvedFuture = futureAnchor?.let {
        coroutineScope { resolveDailyRacesForAnchor(it, knownSpecsByBoardId, sonyAuthService) }
    } ?: emptyList()

    // 4. Fallback: if no future races were resolved, scan the ids just past the active week's highest id
    if (resolvedFuture.isEmpty() && resolvedActive.isNotEmpty()) {
        val activeMaxId = resolvedActive.mapNotNull { extractDailyRaceNumericId(it) }.maxOrNull()
        // The first active spec's end time marks the end of the active week.
        val activeWeekEndSec = resolvedActive.firstOrNull()?.endSeconds ?: 0L
        if (activeMaxId != null && activeWeekEndSec > 0L) {
            // Scans 10 ids past the highest active id, for the seven days after the active week
            // ends.
            val fallbackFutureAnchor = EventDiscoveryService.WeeklyDailyAnchor(
                activeMaxId,
                activeMaxId + 10,
                activeWeekEndSec + 1L,
                activeWeekEndSec + 7 * 86400L,
                true
            )
            resolvedFuture = coroutineScope { resolveDailyRacesForAnchor(fallbackFutureAnchor, knownSpecsByBoardId, sonyAuthService) }
        }
    }

    val finalFuture = sanitizeFutureDailyRaces(resolvedFuture, resolvedActive, nowSec)

    return Pair(resolvedActive, finalFuture)
}
