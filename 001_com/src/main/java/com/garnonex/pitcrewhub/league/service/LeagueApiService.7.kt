package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.RaceResult

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    /**
     * Update an existing league
     */
    suspend fun updateLeague(league: League): League? {
        val token = getAuthToken()
        // Without a token no request is sent at all.
        if (token == null) {
            return null
        }

        val client = getHttpClient()
        val url = "https://league-api.example/api/leagues/${league.id}"

        val response = client.put(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(league)
        }
        // Any non-2xx status returns null, just like a missing token, so callers cannot tell the
        // two failures apart.
        if (!response.status.isSuccess()) {
            return null
        }
        // The League returned is the one read from the server's response body, not the one passed
        // in.
        return response.body()
    }

    /**
     * Save a race result to the backend
     * POST /api/leagues/{leagueId}/races/{raceEventId}/tiers/{tierId}/results
     */
    suspend fun saveRaceResult(leagueId: Long, raceResult: RaceResult): RaceResult? {
        val token = getAuthToken() ?: return null
        val client = getHttpClient()
        // The race event and tier in the path come from raceResult itself, so both must be set
        // before saving.
        val url = "https://league-api.example/api/leagues/$leagueId/races/${raceResult.raceEventId}/tiers/${raceResult.tierId}/results"

        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceResult)
        }
        if (!response.status.isSuccess()) {
            return null
        }
        return response.body()
    }
}
