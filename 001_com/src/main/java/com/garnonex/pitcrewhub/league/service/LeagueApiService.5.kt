package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.RaceEvent
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    suspend fun getRaceEvents(championshipId: Long): List<RaceEvent> {
        val url = "https://racing-league.example/api/leagues/championships/$championshipId/races"
        val response = getHttpClient().get(url) {
            // The token is optional here; the request is sent without it if none is available.
            val token = getAuthToken()
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        // A failed status also gives an empty list, so callers cannot tell an error from a
        // championship with no races.
        return if (response.status.isSuccess()) response.body() else emptyList()
    }

    suspend fun createRaceEvent(leagueId: Long, raceEvent: RaceEvent): RaceEvent? {
        // Creating needs a token; without one no request is sent, and null looks the same as a
        // rejected request.
        val token = getAuthToken() ?: return null
        // The championship in the path comes from the event itself.
        val url = "https://racing-league.example/api/leagues/$leagueId/championships/${raceEvent.championshipId}/races"
        val response: HttpResponse = getHttpClient().post(url) {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceEvent)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            null
        }
    }

}
