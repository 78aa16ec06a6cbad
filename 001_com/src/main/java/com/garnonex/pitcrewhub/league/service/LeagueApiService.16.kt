package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.LeagueDriver
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Fetches the drivers of a league and adds or updates a driver in a league over HTTP,
// authorised with a bearer token from getAuthToken().
class LeagueApiService {

    suspend fun getLeagueDrivers(leagueId: Long): List<LeagueDriver> {
        // No token means no request; this empty list, like a failed status, looks the same as a
        // league with no drivers.
        val authToken = getAuthToken() ?: return emptyList()

        val response = getHttpClient().get("https://app.example/api/leagues/$leagueId/drivers") {
            header("Authorization", "Bearer $authToken")
        }

        return if (response.status.isSuccess()) {
            response.body<List<LeagueDriver>>()
        } else {
            emptyList()
        }
    }

    suspend fun addOrUpdateLeagueDriver(
        leagueId: Long,
        driver: LeagueDriver
    ): LeagueDriver? {
        val authToken = getAuthToken() ?: return null

        val response = getHttpClient().post("https://app.example/api/leagues/$leagueId/drivers") {
            header("Authorization", "Bearer $authToken")
            // The JSON content type tells the client how to encode driver in setBody.
            contentType(ContentType.Application.Json)
            setBody(driver)
        }

        // Only a 2xx status reads the body; otherwise null, as with no token.
        return if (response.status.isSuccess()) {
            response.body<LeagueDriver?>()
        } else {
            null
        }
    }

}
