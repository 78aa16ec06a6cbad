package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess

class LeagueApiService {

    // MARK: - Leagues
    
    /**
     * Removes a member from a league
     */
    suspend fun removeMember(leagueId: Long, memberId: Long): Boolean {
        val token = getAuthToken() ?: return false
        
        val urlString = "https://league-service.example/api/leagues/$leagueId/members/$memberId"
        val client = getHttpClient()
        
        val response = client.delete(urlString) {
            header("Authorization", "Bearer $token")
        }
        
        // Only a 2xx status counts as removed; a missing token returns false unsent.
        return response.status.isSuccess()
    }
    
    // MARK: - Championship Tiers
    
    /**
     * Gets all drivers in a championship tier
     */
    suspend fun getTierDrivers(tierId: Long): List<ChampionshipTierDriver> {
        // With no token, no request is sent and an empty list returns, indistinguishable from a
        // tier without drivers.
        val token = getAuthToken() ?: return emptyList()
        
        val urlString = "https://league-service.example/api/leagues/tiers/$tierId/drivers"
        val client = getHttpClient()
        
        val response = client.get(urlString) {
            header("Authorization", "Bearer $token")
        }
        
        // Any non-2xx status also yields an empty list rather than an error.
        if (!response.status.isSuccess()) {
            return emptyList()
        }
        
        return response.body<List<ChampionshipTierDriver>>()
    }
}
