package com.garnonex.pitcrewhub.patreon.api

import co.touchlab.kermit.Logger
import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API client for Patreon OAuth and profile operations.
 *
 * Handles polling for auth status, fetching profiles, fetching the client ID and registering state mappings.
 * Network use on [Dispatchers.Default] off the main thread.
 */
object PatreonApiClient {
    private val logger = Logger.withTag("PatreonApiClient")

    /**
     * Polls for auth status using the state token.
     *
     * @param state The OAuth state token for polling
     * @return PatreonStatus with authentication details
     */
    suspend fun pollAuthStatus(state: String): PatreonStatus =
        withContext(Dispatchers.Default) {
            // Moves the work off the caller's thread onto Dispatchers.Default. The profile and
            // state-registration calls are wrapped the same way.
            pollAuthStatusWork(state)
        }

    /**
     * Fetches Patreon OAuth client ID from server.
     *
     * @return the client ID, or null if the request fails
     */
    suspend fun fetchPatreonClientId(): String? {
        // Unlike the other calls, this runs on the caller's dispatcher. Every failure path returns
        // null, so callers cannot tell a network error from a missing key.
        return try {
            val baseUrl = "https://backend.example"
            val response: HttpResponse =
                httpClient.get("$baseUrl/api/patreon/client-id") {
                }
            // A non-2xx status gives null without reading the body.
            if (response.status.isSuccess()) {
                // A body with no "clientId" key also gives null.
                val result: Map<String, String> = response.body()
                result["clientId"]
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception, including a body that does not decode to string pairs, is logged and
            // becomes null.
            logger.e(e) { "Error fetching Patreon client ID" }
            null
        }
    }

    /**
     * Fetches Patreon profile using session token.
     *
     * @param sessionToken The session token from poll
     * @return PatreonStatus with user information
     */
    suspend fun fetchPatreonProfile(sessionToken: String?): PatreonStatus =
        withContext(Dispatchers.Default) {
            fetchPatreonProfileWork(sessionToken)
        }

    /**
     * Registers state mapping with backend for web-based OAuth flow.
     *
     * @param sessionToken The session token of the current user
     * @param state The OAuth state token
     * @return true if registration was successful
     */
    suspend fun registerPatreonState(
        sessionToken: String,
        state: String,
    ): Boolean =
        withContext(Dispatchers.Default) {
            registerPatreonStateWork(sessionToken, state)
        }
}
