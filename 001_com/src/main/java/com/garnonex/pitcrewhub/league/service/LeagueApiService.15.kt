package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    suspend fun addTierDriver(leagueId: Long, tierDriver: ChampionshipTierDriver): ChampionshipTierDriver? {
        // Without a token, no request is sent.
        val token = getAuthToken() ?: return null
        // The tier in the path comes from tierDriver.tierId, not from a separate argument.
        val response = getHttpClient().post("https://league-service.example/api/leagues/$leagueId/tiers/${tierDriver.tierId}/drivers") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(tierDriver)
        }
        // A non-2xx status gives null, the same result as a missing token, so callers cannot tell
        // the two apart.
        return if (response.status.isSuccess()) response.body() else null
    }

    suspend fun removeTierDriver(leagueId: Long, tierId: Long, driverId: Long): Boolean {
        val token = getAuthToken() ?: return false
        val response = getHttpClient().delete("https://league-service.example/api/leagues/$leagueId/tiers/$tierId/drivers/$driverId") {
            header("Authorization", "Bearer $token")
        }
        // Any 2xx status counts as removed.
        return response.status.isSuccess()
    }

}
