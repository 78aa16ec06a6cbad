/*
 * Makes sequential suspend calls to LeagueApiService and computes every figure before any holder
 * is written. If a call throws, all state keeps its previous values.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.RaceResult
import com.garnonex.pitcrewhub.league.service.LeagueApiService

/**
 * Fills the season's stats from its races and results over all tiers: the leader by standings points, the driver
 * with most poles, most fastest laps, and the fewest penalty points. Names stay empty when there are no results.
 */
internal suspend fun loadSeasonStats(
    apiService: LeagueApiService,
    champId: Long,
    totalRaces: MutableState<Int>,
    totalDrivers: MutableState<Int>,
    leaderName: MutableState<String>,
    leaderPoints: MutableState<Int>,
    poleKingName: MutableState<String>,
    poleKingCount: MutableState<Int>,
    speedDemonName: MutableState<String>,
    speedDemonCount: MutableState<Int>,
    cleanestDriverName: MutableState<String>,
    cleanestDriverPenalties: MutableState<Int>
) {
    val events = apiService.getRaceEvents(champId)
    val tiers = apiService.getTiers(champId)
    val raceTypes = apiService.getRaceTypes(champId)
    // Results are fetched once per event and tier pair, one call after another, so 3 events and 2
    // tiers make 6 calls. Events or tiers with a null id are skipped.
    val results = events.mapNotNull { it.id }.flatMap { e -> tiers.mapNotNull { it.id }.flatMap { t -> apiService.getRaceResults(e, t) } }
    // Standings are computed per tier and the lists are joined, so the leader is the single
    // highest entry in any one tier, not a sum across tiers. On a tie, maxByOrNull keeps the first
    // entry.
    val leader = tiers.flatMap { computeStandings(apiService, champId, it, raceTypes) }.maxByOrNull { it.second }
    // Counts matching results per discordId. For example, two pole rows for A and one for B give
    // A=2. Drivers with no match are left out, and on a tie the first in grouping order wins.
    fun most(pick: (RaceResult) -> Boolean) = results.filter(pick).groupingBy { it.discordId }.eachCount().maxByOrNull { it.value }
    val pole = most { it.polePosition }
    val fastest = most { it.fastestLap }
    // Every driver with any result is included, so a driver with no penalties totals 0 and can
    // win.
    val cleanest = results.groupBy { it.discordId }.mapValues { (_, r) -> r.sumOf { it.penaltyPoints } }.minByOrNull { it.value }
    totalRaces.value = events.size
    // Drivers are counted by distinct discordId across all fetched results.
    totalDrivers.value = results.map { it.discordId }.distinct().size
    // When no entry is found, the name becomes empty and the count 0.
    leaderName.value = leader?.first.orEmpty(); leaderPoints.value = leader?.second ?: 0
    poleKingName.value = pole?.key.orEmpty(); poleKingCount.value = pole?.value ?: 0
    speedDemonName.value = fastest?.key.orEmpty(); speedDemonCount.value = fastest?.value ?: 0
    cleanestDriverName.value = cleanest?.key.orEmpty(); cleanestDriverPenalties.value = cleanest?.value ?: 0
}
