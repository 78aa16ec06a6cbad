package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Fetches the tiers of a championship and creates new tiers, sending the auth token as a bearer header.
class LeagueApiService {

    suspend fun getTiers(championshipId: Long): List<ChampionshipTier> {
        val response = getHttpClient().get("https://leaguehost.example/api/leagues/championships/$championshipId/tiers") {
            // Without a token, the request still goes out, just with no Authorization header.
            getAuthToken()?.let { header("Authorization", "Bearer $it") }
        }
        // A failure returns an empty list, the same as a championship with no tiers.
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            emptyList()
        }
    }

    suspend fun createTier(leagueId: Long, tier: ChampionshipTier): ChampionshipTier? {
        // No token means no request is sent; null covers this and a failed create alike.
        val token = getAuthToken() ?: return null

        // The championship in the path comes from the tier, so tier.championshipId must already
        // hold the target.
        val response = getHttpClient().post("https://leaguehost.example/api/leagues/$leagueId/championships/${tier.championshipId}/tiers") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(tier)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            null
        }
    }
}
