/*
 * Wraps the lap-telemetry web service: uploading, sharing, listing, downloading and deleting laps,
 * plus looking up users and friends. Every call first reads a session token and, with none,
 * returns before any request is made; otherwise it sends the token as a bearer Authorization
 * header through the shared httpClient. Errors come back as return values: a Result for upload, a
 * DownloadResult for download, and false or an empty list for the rest. The object keeps no state
 * between calls, so they can be made in any order.
 */
package com.garnonex.pitcrewhub.telemetry.api

import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.readSessionToken

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object CloudTelemetryApiClient {

    /**
     * Returns the server-assigned lap id on success. A 409 becomes a DuplicateLapException
     * carrying the existing lap's id. Any other non-2xx status becomes a generic failure whose
     * message leaves out the status.
     */
    suspend fun uploadLap(
        trackId: Int,
        carId: Int,
        lapTimeMs: Long,
        payload: String,
        trackName: String,
        carName: String,
        lapNumber: Int?,
        sharedUuid: String?,
    ): Result<String> {
        // This check sits outside the try, so a logged-out user gets a specific message instead of
        // a network error.
        val token = readSessionToken()
        if (token == null) {
            val errMsg = "Upload error: No session token found. Are you logged in with Discord?"
            println(errMsg)
            return Result.failure(Exception(errMsg))
        }
        return try {
            val requestPayload = TelemetryUploadRequest(
                trackId = trackId,
                carId = carId,
                lapTimeMs = lapTimeMs,
                payloadCompressedBase64 = payload,
                trackName = trackName,
                carName = carName,
                lapNumber = lapNumber,
                sharedUuid = sharedUuid
            )

            val response = httpClient.post("https://laps.example/api/telemetry/upload") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(requestPayload)
            }

            if (response.status.isSuccess()) {
                // The raw text is only logged; the returned id comes from the typed decode on the
                // next line, and a decode error there falls to the outer catch.
                val bodyText = response.bodyAsText()
                println("Upload success response: $bodyText")
                val res = response.body<TelemetryUploadResponse>()
                Result.success(res.id)
            } else if (response.status == HttpStatusCode.Conflict) {
                // A conflict carries the id of the lap that was already uploaded
                try {
                    val res = response.body<TelemetryUploadResponse>()
                    Result.failure(DuplicateLapException(res.id))
                } catch (e: Exception) {
                    // If the conflict body cannot be decoded, the duplicate is still reported, but
                    // with an empty id.
                    Result.failure(DuplicateLapException(""))
                }
            } else {
                val errBody = response.bodyAsText()
                val errMsg = "Upload error: Server returned HTTP ${response.status.value} - ${response.status.description}, body: $errBody"
                println(errMsg)
                // The status and body reach only stdout; callers see just this fixed message.
                Result.failure(Exception("Failed to upload lap. Server error during upload."))
            }
        } catch (e: Exception) {
            val errMsg = "Upload error exception: ${e.message}"
            println(errMsg)
            Result.failure(e)
        }
    }

    /**
     * True only for a 2xx status. A missing token, an error status and an exception all give
     * false, so callers cannot tell them apart.
     */
    suspend fun shareLap(lapId: String, discordIds: List<String>): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            val response = httpClient.post("https://laps.example/api/telemetry/$lapId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(TelemetryShareRequest(discordIds))
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Decodes the body as a list of strings. A missing token, a non-2xx status or any exception
     * yields an empty list, which looks the same as a lap with no shares.
     */
    suspend fun getLapShares(lapId: String): List<String> {
        val token = readSessionToken() ?: return emptyList()
        return try {
            val response = httpClient.get("https://laps.example/api/telemetry/$lapId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status.isSuccess()) {
                response.body<List<String>>()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * True only for a 2xx status; every failure path yields false.
     */
    suspend fun deleteLap(lapId: String): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            val response = httpClient.delete("https://laps.example/api/telemetry/$lapId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each filter becomes a query parameter only when it is non-null, so calling with no arguments
     * sends an unfiltered search.
     */
    suspend fun searchLaps(
        trackId: Int? = null,
        carId: Int? = null
    ): List<TelemetryLapDto> {
        val token = readSessionToken() ?: return emptyList()
        return try {
            val response = httpClient.get("https://laps.example/api/telemetry/search") {
                header(HttpHeaders.Authorization, "Bearer $token")
                if (trackId != null) parameter("trackId", trackId)
                if (carId != null) parameter("carId", carId)
            }
            if (response.status.isSuccess()) {
                response.body<List<TelemetryLapDto>>()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * This is the only call that separates a missing lap from other errors. A 404 or 410 gives
     * LapNotAvailable, any other 2xx gives the body text undecoded, and everything else gives an
     * Error.
     */
    suspend fun downloadLap(lapId: String): DownloadResult {
        val token = readSessionToken() ?: run {
            println("Download error: No session token found.")
            return DownloadResult.Error("No session token found.")
        }
        return try {
            val response = httpClient.get("https://laps.example/api/telemetry/$lapId/download") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status.value == 410 || response.status.value == 404) {
                DownloadResult.LapNotAvailable
            } else if (response.status.isSuccess()) {
                DownloadResult.Success(response.bodyAsText())
            } else {
                val errMsg = "Download error: Server returned HTTP ${response.status.value} - ${response.status.description}"
                println(errMsg)
                // The caller's message carries only the numeric status; the description goes to
                // stdout.
                DownloadResult.Error("Server returned HTTP ${response.status.value}")
            }
        } catch (e: Exception) {
            val errMsg = "Download error exception: ${e.message}"
            println(errMsg)
            e.printStackTrace()
            // An exception's message can be null, hence the fallback text.
            DownloadResult.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * The name is sent as a query parameter exactly as given, with no trimming or empty check, and
     * Ktor handles the encoding.
     */
    suspend fun searchUsers(name: String): List<UserSearchDto> {
        val token = readSessionToken() ?: return emptyList()
        return try {
            val response = httpClient.get("https://laps.example/api/users/search") {
                header(HttpHeaders.Authorization, "Bearer $token")
                parameter("name", name)
            }
            if (response.status.isSuccess()) {
                response.body<List<UserSearchDto>>()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The same empty-list fallback applies here, so an empty result does not prove the user has no
     * friends.
     */
    suspend fun getFriends(): List<UserSearchDto> {
        val token = readSessionToken() ?: return emptyList()
        return try {
            val response = httpClient.get("https://laps.example/api/users/friends") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status.isSuccess()) {
                response.body<List<UserSearchDto>>()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Unlike shareLap, the friend id travels as a query parameter on a POST with no body. The
     * result is true only for a 2xx status.
     */
    suspend fun addFriend(friendDiscordId: String): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            val response = httpClient.post("https://laps.example/api/users/friends") {
                header(HttpHeaders.Authorization, "Bearer $token")
                parameter("friendDiscordId", friendDiscordId)
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }
}
