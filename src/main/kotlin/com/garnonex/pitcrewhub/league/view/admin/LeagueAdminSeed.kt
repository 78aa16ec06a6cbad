/*
 * Seeds the selected league and championship with sample data through the API service: two tiers,
 * two race types, two race events and four results. It then reloads the tier, race type and race
 * event lists from the API into the given Compose states.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.model.RaceResult
import com.garnonex.pitcrewhub.league.model.RaceType
import com.garnonex.pitcrewhub.league.service.LeagueApiService

suspend fun seedLeagueAdmin(
    selectedLeagueId: MutableState<Long?>,
    selectedChampId: MutableState<Long?>,
    apiService: LeagueApiService,
    tiers: MutableState<List<ChampionshipTier>>,
    raceTypes: MutableState<List<RaceType>>,
    raceEvents: MutableState<List<RaceEvent>>
) {
    // If either the league or the championship id is null, the function returns before any API
    // call, so no data is created and no state is changed.
    val leagueId = selectedLeagueId.value ?: return
    val champId = selectedChampId.value ?: return

    //SAMPLE DATA
    // Create tiers
    val proTier = apiService.createTier(leagueId, ChampionshipTier(championshipId = champId, name = "Pro"))
    val amTier = apiService.createTier(leagueId, ChampionshipTier(championshipId = champId, name = "Am"))

    // Create race types
    val sprintPoints = """{"1":25, "2":18, "3":15, "4":12, "5":10}"""
    // Each endurance value is exactly double the sprint value for the same key, for example 25
    // becomes 50 and 10 becomes 20.
    val endurancePoints = """{"1":50, "2":36, "3":30, "4":24, "5":20}"""

    val sprintType = apiService.createRaceType(leagueId, RaceType(championshipId = champId, name = "Sprint", pointsMapJson = sprintPoints, polePoints = 1, fastestLapPoints = 1))
    val enduranceType = apiService.createRaceType(leagueId, RaceType(championshipId = champId, name = "Endurance", pointsMapJson = endurancePoints, polePoints = 2, fastestLapPoints = 2))

    // Create races and results
    if (sprintType != null && enduranceType != null && proTier != null && amTier != null) {
        // The `!!` throws if a returned race type has a null id, and that skips the sync below.
        val r1 = apiService.createRaceEvent(leagueId, RaceEvent(championshipId = champId, raceTypeId = sprintType.id!!, trackName = "Interlagos"))
        val r2 = apiService.createRaceEvent(leagueId, RaceEvent(championshipId = champId, raceTypeId = enduranceType.id!!, trackName = "Spa Francorchamps"))

        if (r1 != null && r2 != null) {
            // Race 1 results
            apiService.saveRaceResult(leagueId, RaceResult(null, r1.id!!, proTier.id!!, "DriverA", 1, 0, true, true, 0))
            apiService.saveRaceResult(leagueId, RaceResult(null, r1.id!!, proTier.id!!, "DriverB", 2, 0, false, false, 0))

            // Race 2 results
            apiService.saveRaceResult(leagueId, RaceResult(null, r2.id!!, proTier.id!!, "DriverB", 1, 0, false, true, 0))
            apiService.saveRaceResult(leagueId, RaceResult(null, r2.id!!, proTier.id!!, "DriverA", 2, 0, true, false, 5))
        }
    }

    // Final Sync
    tiers.value = apiService.getTiers(champId)
    raceTypes.value = apiService.getRaceTypes(champId)
    raceEvents.value = apiService.getRaceEvents(champId)
}
