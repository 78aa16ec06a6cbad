/*
 * Wraps the shared httpClient for four calls to the app backend about Patreon linking: registering
 * an OAuth state, polling until a state reports connected, reading a profile with a session token,
 * and fetching a client ID. Every call catches exceptions, logs them through one tagged logger,
 * and returns a fallback (null, false or a default PatreonStatus) instead of throwing. Three of
 * the calls switch to Dispatchers.Default, while fetchPatreonClientId runs on the caller's
 * context.
 */
package com.garnonex.pitcrewhub.patreon.api

import co.touchlab.kermit.Logger
import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object PatreonApiClient {

    private val logger = Logger.withTag("PatreonApiClient")

    /**
     * Polls the backend for Patreon authentication status.
     * Polling runs every 2 seconds for up to 60 seconds.
     */
    suspend fun pollAuthStatus(state: String): PatreonStatus? = withContext(Dispatchers.Default) {
        // Thirty attempts with a 2000 ms delay after each give the roughly 60 seconds; a
        // non-success status, a body with connected false, or an exception all fall through to the
        // next attempt, and the delay also runs after the last one.
        repeat(30) {
            try {
                val response = httpClient.get("https://app-backend.example/api/auth/patreon/status") {
                    parameter("state", state)
                }
                if (response.status.isSuccess()) {
                    val data: PatreonStatus = response.body()
                    if (data.connected) {
                        // Leaves both the repeat loop and the function with the first connected
                        // status.
                        return@withContext data
                    }
                }
            } catch (e: Exception) {
                logger.e(e) { "Error polling Patreon auth status" }
            }
            delay(2000)
        }
        // Reached only when none of the 30 attempts saw a connected status.
        return@withContext null
    }

    /**
     * Fetches the current Patreon profile status for a given session token.
     * Returns a default [PatreonStatus] on failure instead of throwing.
     */
    suspend fun fetchPatreonProfile(sessionToken: String?): PatreonStatus = withContext(Dispatchers.Default) {
        // A null or blank token skips the request and gives the same default status as a failed
        // request, so callers cannot tell the two apart.
        if (sessionToken.isNullOrBlank()) return@withContext PatreonStatus()
        try {
            val response = httpClient.get("https://app-backend.example/api/patreon/profile") {
                header(io.ktor.http.HttpHeaders.Authorization, "Bearer $sessionToken")
            }
            if (response.status.isSuccess()) {
                response.body<PatreonStatus>()
            } else {
                PatreonStatus()
            }
        } catch (e: Exception) {
            logger.e(e) { "Error fetching Patreon profile" }
            PatreonStatus()
        }
    }

    /**
     * Registers a Patreon OAuth state with the backend.
     * Returns true if registration succeeded, false otherwise.
     */
    suspend fun registerPatreonState(sessionToken: String, state: String): Boolean = withContext(Dispatchers.Default) {
        try {
            val response = httpClient.post("https://app-backend.example/api/patreon/link") {
                header(io.ktor.http.HttpHeaders.Authorization, "Bearer $sessionToken")
                parameter("state", state)
            }
            // Only the status code decides the result; the response body is never read.
            response.status.isSuccess()
        } catch (e: Exception) {
            logger.e(e) { "Error registering Patreon state" }
            false
        }
    }

    /**
     * Fetches the Patreon client ID from the backend.
     */
    suspend fun fetchPatreonClientId(): String? {
        return try {
            val response = httpClient.get("https://app-backend.example/api/patreon/client-id")
            if (response.status.isSuccess()) {
                // A missing clientId key gives null, and a body that does not decode as a string
                // map throws into the catch, which also returns null.
                response.body<Map<String, String>>()["clientId"]
            } else {
                null
            }
        } catch (e: Exception) {
            logger.e(e) { "Error fetching Patreon client ID" }
            null
        }
    }
}
