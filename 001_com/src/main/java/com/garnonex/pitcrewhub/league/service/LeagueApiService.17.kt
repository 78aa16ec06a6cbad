package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.DriverBatchImportResult
import com.garnonex.pitcrewhub.league.model.DriverImportRow
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.body
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    /**
     * Batch import drivers into a league. Returns null when no token is available
     * or the request does not succeed.
     */
    suspend fun batchImportDrivers(leagueId: Long, rows: List<DriverImportRow>): DriverBatchImportResult? {
        // Without a token no request is sent.
        val token = getAuthToken() ?: return null
        val client = getHttpClient()
        val response = client.post {
            url("https://league-host.example/api/leagues/$leagueId/drivers/batch-import")
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(rows)
        }
        // The body is decoded only on a success status, so a failed request and a missing token
        // both yield null and look the same to the caller.
        return if (response.status.isSuccess()) response.body<DriverBatchImportResult?>() else null
    }

    /**
     * Returns false both when no token is available and when the server answers with a non-success
     * status.
     */
    suspend fun removeLeagueDriver(leagueId: Long, leagueDriverId: Long): Boolean {
        val token = getAuthToken() ?: return false
        val client = getHttpClient()
        val response = client.delete {
            url("https://league-host.example/api/leagues/$leagueId/drivers/$leagueDriverId")
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }
}
