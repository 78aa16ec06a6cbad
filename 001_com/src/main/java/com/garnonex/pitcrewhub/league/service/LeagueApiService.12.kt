package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess

class LeagueApiService {
    private val BASE_URL = "https://league-api.example/api"

    /**
     * Returns false without sending any request when there is no token. Otherwise it is true only
     * for a 2xx status, so a 404 or other error reply also gives false.
     */
    suspend fun deleteRaceEvent(leagueId: Long, championshipId: Long, raceEventId: Long): Boolean {
        val token = getAuthToken() ?: return false
        val client = getHttpClient()
        val response = client.delete("$BASE_URL/leagues/$leagueId/championships/$championshipId/races/$raceEventId") {
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }

    // Falls back to "GUEST" when not signed in, on a failed request or when the reply has no role.
    suspend fun getMyRole(leagueId: Long): String {
        val token = getAuthToken() ?: return "GUEST"
        val client = getHttpClient()
        val response = client.get("$BASE_URL/leagues/$leagueId/my-role") {
            header("Authorization", "Bearer $token")
        }
        if (!response.status.isSuccess()) return "GUEST"
        val body = response.body<Map<String, String>>()
        return body["role"] ?: "GUEST"
    }
}
