package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.Championship
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    // ---------- Championship endpoints ----------

    suspend fun getChampionships(leagueId: Long): List<Championship> {
        val client = getHttpClient()
        val url = "https://league-service.example/api/leagues/$leagueId/championships"

        val response = client.get(url) {
            // The header is added only when a token exists, so the list request still goes out
            // unauthenticated.
            getAuthToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }

        // Any non-2xx status yields an empty list, indistinguishable from a league with no
        // championships.
        if (!response.status.isSuccess()) {
            return emptyList()
        }
        return response.body()
    }

    suspend fun createChampionship(championship: Championship): Championship? {
        // With no token the create is never sent; null then means the same as a rejected request.
        val token = getAuthToken() ?: return null
        val client = getHttpClient()
        val url = "https://league-service.example/api/leagues/${championship.leagueId}/championships"

        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(championship)
        }

        if (!response.status.isSuccess()) {
            return null
        }
        return response.body<Championship?>()
    }

}
