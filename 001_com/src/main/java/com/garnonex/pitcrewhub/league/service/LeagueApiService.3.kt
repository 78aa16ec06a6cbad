package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.RaceType
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object LeagueApiService {
    
    
    // ================================================
    // Championship Race Type Operations
    // ================================================
    
    /**
     * Get all race types for a specific championship
     */
    suspend fun getRaceTypes(championshipId: Long): List<RaceType> {
        val response = getHttpClient().get("https://backend.example/api/leagues/championships/$championshipId/race-types") {
            // The token is optional here; without it the request is sent unauthenticated
            getAuthToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // Any non-success status yields an empty list, so a failed call looks the same as a
        // championship with no race types.
        return if (response.status.isSuccess()) response.body() else emptyList()
    }
    
    /**
     * Create a new race type for any league championship
     */
    suspend fun createRaceType(leagueId: Long, raceType: RaceType): RaceType? {
        // Creating requires a token; without one this returns null before any request is sent.
        val token = getAuthToken() ?: return null
        // The championship in the path comes from the race type being posted.
        val response = getHttpClient().post("https://backend.example/api/leagues/$leagueId/championships/${raceType.championshipId}/race-types") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceType)
        }
        // A null result means a missing token or a non-success response.
        return if (response.status.isSuccess()) response.body<RaceType?>() else null
    }
    
}
