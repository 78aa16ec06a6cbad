package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.RaceEvent
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {
    private val baseUrl = "https://racing-league.example/api/leagues"

    // Returns null when no auth token is available or the server rejects the update.
    suspend fun updateRaceEvent(leagueId: Long, raceEvent: RaceEvent): RaceEvent? {
        val token = getAuthToken()
        if (token == null) return null
        
        // The path takes championship and race ids from the event itself, so both must already be
        // set.
        return getHttpClient().put(
            "$baseUrl/$leagueId/championships/${raceEvent.championshipId}/races/${raceEvent.id}"
        ) {
            contentType(ContentType.Application.Json)
            setBody(raceEvent)
            header("Authorization", "Bearer $token")
        }.let { 
            // A non-2xx status yields null without reading the body.
            if (it.status.isSuccess()) {
                it.body<RaceEvent?>()
            } else {
                null
            }
        }
    }

    /**
     * Returns false without sending a request when no auth token is available; otherwise true only
     * for a 2xx status, and the response body is never read.
     */
    suspend fun deleteRaceType(leagueId: Long, championshipId: Long, raceTypeId: Long): Boolean {
        val token = getAuthToken() ?: return false

        val response = getHttpClient().delete(
            "$baseUrl/$leagueId/championships/$championshipId/race-types/$raceTypeId"
        ) {
            header("Authorization", "Bearer $token")
        }

        return response.status.isSuccess()
    }
}
