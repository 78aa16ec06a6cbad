package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.RaceResult
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess

object LeagueApiService {
    
    // Fetches the results of one tier in a race event; returns an empty list on a non-success status.
    suspend fun getRaceResults(raceEventId: Long, tierId: Long): List<RaceResult> {
        val client = getHttpClient()
        val urlString = "https://league-host.example/api/leagues/races/$raceEventId/tiers/$tierId/results"
        
        val token = getAuthToken()
        
        val response = client.get(urlString) {
            // With no token the request is still sent, just without an Authorization header.
            token?.let { header("Authorization", "Bearer $it") }
        }
        
        return if (response.status.isSuccess()) {
            response.body()
        } else {
           // An error status and a tier with no results both give callers an empty list.
           emptyList()
        }
    }

}
