package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.Championship
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService(private val authStateManager: AuthStateManager) {
    
    /**
     * Delete a league
     */
    suspend fun deleteLeague(leagueId: Long): Boolean {
        // Without an auth token no request is sent, and this false looks the same as a delete the
        // server rejected.
        val token = getAuthToken() ?: return false
        
        val httpClient = getHttpClient()
        
        val response: HttpResponse = httpClient.delete("https://league-service.example/api/leagues/$leagueId") {
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }
    
    /**
     * Update a championship
     */
    suspend fun updateChampionship(championship: Championship): Championship? {
        val token = getAuthToken() ?: return null
        val httpClient = getHttpClient()
        
        // Both path ids come from the object sent as the body.
        val response: HttpResponse = httpClient.put("https://league-service.example/api/leagues/${championship.leagueId}/championships/${championship.id}") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(championship)
        }
        
        // A non-2xx status returns null, the same as a missing token, so callers cannot tell the
        // two apart.
        return if (response.status.isSuccess()) {
            response.body<Championship?>()
        } else null
    }
    
}
