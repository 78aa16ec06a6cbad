package com.garnonex.pitcrewhub.league.service

import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.league.model.LeagueMember
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class LeagueApiService {

    /**
     * Missing token and failed request both give an empty list, so callers cannot tell them from a
     * league with no members.
     */
    suspend fun getLeagueMembers(leagueId: Long): List<LeagueMember> {
        val token = getAuthToken() ?: return emptyList()
        val response = httpClient.get("https://service.example/api/leagues/$leagueId/members") {
            header("Authorization", "Bearer $token")
        }
        // A failed request yields no members
        if (!response.status.isSuccess()) return emptyList()
        return response.body()
    }

    /**
     * Null means no token or a rejected request; otherwise returns the member as the server sends
     * it back.
     */
    suspend fun addOrUpdateMember(leagueId: Long, member: LeagueMember): LeagueMember? {
        val token = getAuthToken() ?: return null
        val response = httpClient.post("https://service.example/api/leagues/$leagueId/members") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(member)
        }
        if (!response.status.isSuccess()) return null
        return response.body()
    }
}
