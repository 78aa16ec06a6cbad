package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.RaceType
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object LeagueApiService {

    /**
     * Delete a tier; returns false when no auth token is available.
     */
    suspend fun deleteTier(leagueId: Long, championshipId: Long, tierId: Long): Boolean {
        // Without a token, no request is sent.
        val token = getAuthToken() ?: return false
        val response = getHttpClient().delete("https://racing-league.example/api/leagues/$leagueId/championships/$championshipId/tiers/$tierId") {
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }

    /**
     * Update a race type
     */
    suspend fun updateRaceType(leagueId: Long, raceType: RaceType): RaceType? {
        val token = getAuthToken() ?: return null
        // The path takes championshipId and id from raceType itself, so both must already identify
        // the race type; leagueId is not checked against them.
        val response = getHttpClient().put("https://racing-league.example/api/leagues/$leagueId/championships/${raceType.championshipId}/race-types/${raceType.id}") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceType)
        }
        // A non-2xx status returns null, just like a missing token, so callers cannot tell them
        // apart.
        return if (response.status.isSuccess()) {
            response.body<RaceType?>()
        } else null
    }
}
