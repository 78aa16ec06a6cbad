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
import com.garnonex.pitcrewhub.league.model.Championship
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import com.garnonex.pitcrewhub.league.model.RaceType
import io.ktor.client.statement.HttpResponse
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.model.RaceResult
import io.ktor.client.request.put
import io.ktor.client.request.delete
import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.LeagueDriver
import com.garnonex.pitcrewhub.league.model.DriverBatchImportResult
import com.garnonex.pitcrewhub.league.model.DriverImportRow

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


    
    
    // ================================================
    // Championship Race Type Operations
    // ================================================
    
    /**
     * Get all race types for a specific championship
     */
    suspend fun getRaceTypes(championshipId: Long): List<RaceType> {
        val response = getHttpClient().get("https://backend.example/api/leagues/championships/$championshipId/race-types") {
            // The token is optional here; without it the request is sent unauthenticated
            getAuthToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // Any non-success status yields an empty list, so a failed call looks the same as a
        // championship with no race types.
        return if (response.status.isSuccess()) response.body() else emptyList()
    }
    
    /**
     * Create a new race type for any league championship
     */
    suspend fun createRaceType(leagueId: Long, raceType: RaceType): RaceType? {
        // Creating requires a token; without one this returns null before any request is sent.
        val token = getAuthToken() ?: return null
        // The championship in the path comes from the race type being posted.
        val response = getHttpClient().post("https://backend.example/api/leagues/$leagueId/championships/${raceType.championshipId}/race-types") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceType)
        }
        // A null result means a missing token or a non-success response.
        return if (response.status.isSuccess()) response.body<RaceType?>() else null
    }
    

// Fetches the tiers of a championship and creates new tiers, sending the auth token as a bearer header.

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


    suspend fun getRaceEvents(championshipId: Long): List<RaceEvent> {
        val url = "https://racing-league.example/api/leagues/championships/$championshipId/races"
        val response = getHttpClient().get(url) {
            // The token is optional here; the request is sent without it if none is available.
            val token = getAuthToken()
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        // A failed status also gives an empty list, so callers cannot tell an error from a
        // championship with no races.
        return if (response.status.isSuccess()) response.body() else emptyList()
    }

    suspend fun createRaceEvent(leagueId: Long, raceEvent: RaceEvent): RaceEvent? {
        // Creating needs a token; without one no request is sent, and null looks the same as a
        // rejected request.
        val token = getAuthToken() ?: return null
        // The championship in the path comes from the event itself.
        val url = "https://racing-league.example/api/leagues/$leagueId/championships/${raceEvent.championshipId}/races"
        val response: HttpResponse = getHttpClient().post(url) {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceEvent)
        }
        return if (response.status.isSuccess()) {
            response.body()
        } else {
            null
        }
    }


    
    // Fetches the results of one tier in a race event; returns an empty list on a non-success status.
    suspend fun getRaceResults(raceEventId: Long, tierId: Long): List<RaceResult> {
        val client = getHttpClient()
        val urlString = "https://league-host.example/api/leagues/races/$raceEventId/tiers/$tierId/results"
        
        val token = getAuthToken()
        
        val response = client.get(urlString) {
            // With no token the request is still sent, just without an Authorization header.
            token?.let { header("Authorization", "Bearer $it") }
        }
        
        return if (response.status.isSuccess()) {
            response.body()
        } else {
           // An error status and a tier with no results both give callers an empty list.
           emptyList()
        }
    }



    /**
     * Update an existing league
     */
    suspend fun updateLeague(league: League): League? {
        val token = getAuthToken()
        // Without a token no request is sent at all.
        if (token == null) {
            return null
        }

        val client = getHttpClient()
        val url = "https://league-api.example/api/leagues/${league.id}"

        val response = client.put(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(league)
        }
        // Any non-2xx status returns null, just like a missing token, so callers cannot tell the
        // two failures apart.
        if (!response.status.isSuccess()) {
            return null
        }
        // The League returned is the one read from the server's response body, not the one passed
        // in.
        return response.body()
    }

    /**
     * Save a race result to the backend
     * POST /api/leagues/{leagueId}/races/{raceEventId}/tiers/{tierId}/results
     */
    suspend fun saveRaceResult(leagueId: Long, raceResult: RaceResult): RaceResult? {
        val token = getAuthToken() ?: return null
        val client = getHttpClient()
        // The race event and tier in the path come from raceResult itself, so both must be set
        // before saving.
        val url = "https://league-api.example/api/leagues/$leagueId/races/${raceResult.raceEventId}/tiers/${raceResult.tierId}/results"

        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceResult)
        }
        if (!response.status.isSuccess()) {
            return null
        }
        return response.body()
    }

    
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


    /**
     * Delete a tier; returns false when no auth token is available.
     */
    suspend fun deleteTier(leagueId: Long, championshipId: Long, tierId: Long): Boolean {
        // Without a token, no request is sent.
        val token = getAuthToken() ?: return false
        val response = getHttpClient().delete("https://racing-league.example/api/leagues/$leagueId/championships/$championshipId/tiers/$tierId") {
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }

    /**
     * Update a race type
     */
    suspend fun updateRaceType(leagueId: Long, raceType: RaceType): RaceType? {
        val token = getAuthToken() ?: return null
        // The path takes championshipId and id from raceType itself, so both must already identify
        // the race type; leagueId is not checked against them.
        val response = getHttpClient().put("https://racing-league.example/api/leagues/$leagueId/championships/${raceType.championshipId}/race-types/${raceType.id}") {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(raceType)
        }
        // A non-2xx status returns null, just like a missing token, so callers cannot tell them
        // apart.
        return if (response.status.isSuccess()) {
            response.body<RaceType?>()
        } else null
    }

    private val baseUrl = "https://racing-league.example/api/leagues"

    // Returns null when no auth token is available or the server rejects the update.
    suspend fun updateRaceEvent(leagueId: Long, raceEvent: RaceEvent): RaceEvent? {
        val token = getAuthToken()
        if (token == null) return null
        
        // The path takes championship and race ids from the event itself, so both must already be
        // set.
        return getHttpClient().put(
            "$baseUrl/$leagueId/championships/${raceEvent.championshipId}/races/${raceEvent.id}"
        ) {
            contentType(ContentType.Application.Json)
            setBody(raceEvent)
            header("Authorization", "Bearer $token")
        }.let { 
            // A non-2xx status yields null without reading the body.
            if (it.status.isSuccess()) {
                it.body<RaceEvent?>()
            } else {
                null
            }
        }
    }

    /**
     * Returns false without sending a request when no auth token is available; otherwise true only
     * for a 2xx status, and the response body is never read.
     */
    suspend fun deleteRaceType(leagueId: Long, championshipId: Long, raceTypeId: Long): Boolean {
        val token = getAuthToken() ?: return false

        val response = getHttpClient().delete(
            "$baseUrl/$leagueId/championships/$championshipId/race-types/$raceTypeId"
        ) {
            header("Authorization", "Bearer $token")
        }

        return response.status.isSuccess()
    }

    private val BASE_URL = "https://league-api.example/api"

    /**
     * Returns false without sending any request when there is no token. Otherwise it is true only
     * for a 2xx status, so a 404 or other error reply also gives false.
     */
    suspend fun deleteRaceEvent(leagueId: Long, championshipId: Long, raceEventId: Long): Boolean {
        val token = getAuthToken() ?: return false
        val client = getHttpClient()
        val response = client.delete("$BASE_URL/leagues/$leagueId/championships/$championshipId/races/$raceEventId") {
            header("Authorization", "Bearer $token")
        }
        return response.status.isSuccess()
    }

    // Falls back to "GUEST" when not signed in, on a failed request or when the reply has no role.
    suspend fun getMyRole(leagueId: Long): String {
        val token = getAuthToken() ?: return "GUEST"
        val client = getHttpClient()
        val response = client.get("$BASE_URL/leagues/$leagueId/my-role") {
            header("Authorization", "Bearer $token")
        }
        if (!response.status.isSuccess()) return "GUEST"
        val body = response.body<Map<String, String>>()
        return body["role"] ?: "GUEST"
    }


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


// Fetches the drivers of a league and adds or updates a driver in a league over HTTP,
// authorised with a bearer token from getAuthToken().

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
