package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.readSessionToken
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    private suspend fun getAuthToken(): String? {
        return readSessionToken()
    }

    suspend fun getAllLeagues(): List<League> {
        val client = getHttpClient()
        val requestBuilder = HttpRequestBuilder().apply {
            url("https://racing-app.example/api/leagues")
            // The token is optional here, so leagues are fetched anonymously when no session
            // exists.
            getAuthToken()?.let { token ->
                header("Authorization", "Bearer $token")
            }
            method = HttpMethod.Get
        }

        val response = client.request(requestBuilder)
        // Any non-2xx status yields an empty list, so a failed call cannot be told apart from
        // having no leagues.
        return if (response.status.isSuccess()) {
            response.body<List<League>>()
        } else {
            emptyList()
        }
    }

    suspend fun createLeague(league: League): League? {
        // Without a session token no request is sent and null comes back, the same result as a
        // rejected create.
        val token = getAuthToken() ?: return null
        val client = getHttpClient()
        val requestBuilder = HttpRequestBuilder().apply {
            url("https://racing-app.example/api/leagues")
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(league)
            method = HttpMethod.Post
        }

        val response = client.request(requestBuilder)
        return if (response.status.isSuccess()) {
            response.body<League?>()
        } else {
            null
        }
    }

}
