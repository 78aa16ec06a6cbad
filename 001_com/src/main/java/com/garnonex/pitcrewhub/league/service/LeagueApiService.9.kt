package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    suspend fun deleteChampionship(leagueId: Long, championshipId: Long): Boolean {
        // Without a token, false is returned before any request is sent.
        val token = getAuthToken() ?: return false
        val url = "https://league-service.example/api/leagues/$leagueId/championships/$championshipId"

        val response: HttpResponse = getHttpClient().delete(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        return response.status.isSuccess()
    }

    suspend fun updateTier(
        leagueId: Long,
        tier: ChampionshipTier
    ): ChampionshipTier? {
        val token = getAuthToken() ?: return null
        // The championship and tier ids come from the tier itself; only leagueId is passed
        // separately.
        val url = "https://league-service.example/api/leagues/$leagueId/championships/${tier.championshipId}/tiers/${tier.id}"

        val response = getHttpClient().put(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(tier)
        }
        // Any non-2xx status gives null without reading the body, so a rejected update looks the
        // same as a missing token.
        return if (response.status.isSuccess()) response.body<ChampionshipTier?>() else null
    }
}
