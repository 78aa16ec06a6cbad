package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.getAppDatabase

/** The active daily races: the cached manifest while fresh, else read from the game and cached. */
internal suspend fun activeDailyRaces(sonyAuthService: SonyAuthService): Pair<List<DailyRaceSpec>, List<DailyRaceSpec>> {
    GtSportCacheManager.loadDailyRacesManifest(allowExpired = false)?.let { return it.active to it.future }
    val (active, future) = fetchLiveDailyRacesSpecsFromSony(sonyAuthService, emptyList(), emptyList())
    if (active.isNotEmpty()) GtSportCacheManager.saveDailyRacesManifest(active, future)
    return active to future
}

/** The active time trials: the cached manifest while fresh, else read from the game and cached. */
internal suspend fun activeTimeTrials(sonyAuthService: SonyAuthService): List<TimeTrialSpec> {
    GtSportCacheManager.loadTimeTrialsManifest(allowExpired = false)?.let { return it.events }
    return loadUpdatedTimeTrials(sonyAuthService, mutableStateOf(emptyList()))
        .also { if (it.isNotEmpty()) GtSportCacheManager.saveTimeTrialsManifest(it) }
}

/**
 * The driver's rank, gap to P1 and tier in each active daily race and time trial where they have a
 * time, looked up by their online id, nickname and user id.
 */
internal suspend fun loadUserActiveEventRanks(
    sonyAuthService: SonyAuthService,
    driverId: String,
    user: SonyAuthService.UserStatsDetails?
): List<UserActiveEventRank> {
    val candidateIds = setOfNotNull(user?.np_online_id, user?.nick_name, driverId).filter { it.isNotBlank() }.toSet()
    val lowerCandidateIds = candidateIds.map { it.lowercase() }.toSet()
    val driverName = user?.nick_name?.ifBlank { null } ?: driverId
    val hasSonyCreds = sonyAuthService.getAccessToken() != null
    val carDao = getAppDatabase().carInfoDao()
    val ranks = mutableListOf<UserActiveEventRank>()
    for (race in activeDailyRaces(sonyAuthService).first) {
        DailyRaceResultFetch(
            race, ranks, sonyAuthService, carDao, candidateIds, driverId, driverName, hasSonyCreds, setOf(driverId), lowerCandidateIds
        ).fetch()?.let { ranks += it }
    }
    for (tt in activeTimeTrials(sonyAuthService)) {
        resolveTimeTrialRank(
            tt, ranks, sonyAuthService, carDao, candidateIds, hasSonyCreds, driverId, driverName, setOf(driverId), lowerCandidateIds
        )?.let { ranks += it }
    }
    return ranks
}
