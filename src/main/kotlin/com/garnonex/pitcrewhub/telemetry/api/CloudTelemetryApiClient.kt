/*
 * Wraps a remote lap-telemetry service in one singleton whose suspend functions each read the
 * session token, send one authorized HTTP request and turn the reply into a value the caller can
 * use without catching. Each call stops early when readSessionToken returns null, so every request
 * that is sent carries a Bearer header. Upload, share and metadata edits report through Result,
 * with separate exception types for authentication, duplicates and other errors. Lookups and
 * deletions fold every failure into an empty list or false.
 */
package com.garnonex.pitcrewhub.telemetry.api

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.readSessionToken
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no mutable state and caches nothing: the token and HTTP client are fetched again on every
 * call.
 */
object CloudTelemetryApiClient {
    /**
     * Every endpoint path below is appended to this base, so changing it moves all calls at once.
     */
    private const val BASE_URL = "https://laps-service.example"

    /**
     * Uploads telemetry data to the cloud API and returns the stored lap ID.
     */
    suspend fun uploadLap(
        trackId: Int,
        carId: Int,
        lapTimeMs: Long,
        payload: String,
        trackName: String? = null,
        carName: String? = null,
        lapNumber: Int? = null,
        sharedUuid: String? = null,
        isTimeTrial: Boolean? = null,
        fuelAmount: Float? = null,
        fuelCapacity: Float? = null,
        patchVersion: String? = null,
        tireType: String? = null,
        comment: String? = null,
        videoUrl: String? = null
    ): Result<String> {
        // A missing token fails before any network work, and the AuthenticationRequiredException
        // type lets callers tell "log in first" apart from server errors.
        val token = readSessionToken()
        if (token == null) {
            val errorMsg = "Upload error: No session token found. Are you logged in with Discord?"
            println(errorMsg)
            return Result.failure(AuthenticationRequiredException(errorMsg))
        }

        try {
            // Request and socket limits are 120 s here because this request carries the whole
            // payload string. Sharing uses 30 s and reading shares uses 15 s. The remaining calls
            // set no timeout and leave the client's own limits in place.
            val response = getHttpClient().post("$BASE_URL/api/telemetry/upload") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                timeout {
                    requestTimeoutMillis = 120000
                    socketTimeoutMillis = 120000
                }
                // The arguments are positional, so they must follow TelemetryUploadRequest's
                // constructor order. Neighbours such as trackName and carName, or fuelAmount and
                // fuelCapacity, share a type, so reordering them would swap values without a
                // compile error.
                setBody(TelemetryUploadRequest(
                    trackId, carId, lapTimeMs, payload,
                    trackName, carName, lapNumber, sharedUuid, isTimeTrial,
                    fuelAmount, fuelCapacity, patchVersion,
                    tireType, comment, videoUrl
                ))
            }
            
            // Any 2xx status is decoded as a TelemetryUploadResponse, and only its id is returned.
            if (response.status.isSuccess()) {
                val result = response.body<TelemetryUploadResponse>()
                return Result.success(result.id)
            } else if (response.status == HttpStatusCode.Conflict) {
                // A 409 body is decoded for the id of the lap the server already holds. If
                // decoding fails, DuplicateLapException is still returned, but without a usable
                // id.
                val id: String = try {
                    val body = response.body<TelemetryUploadResponse>()
                    body.id
                } catch (_: Exception) {
                    ""
                }
                return Result.failure(DuplicateLapException(id))
            } else if (response.status == HttpStatusCode.Unauthorized) {
                // 401, 403 and 413 each get a fixed message and ignore the body. Only 401 uses
                // AuthenticationRequiredException, so only it tells callers to re-authenticate.
                return Result.failure(AuthenticationRequiredException("Discord session expired or invalid. Please re-authenticate."))
            } else if (response.status == HttpStatusCode.Forbidden) {
                return Result.failure(Exception("Permission denied to upload and share laps."))
            } else if (response.status == HttpStatusCode.PayloadTooLarge) {
                return Result.failure(Exception("Telemetry lap data is too large for upload."))
            } else {
                // Reading the body can itself fail, and the fallback lets the message selection
                // below still run.
                val errBody: String = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                val errorMsg = "Upload error: Server returned HTTP ${response.status.value} - ${response.status.description}, body: $errBody"
                println(errorMsg)
                
                // Message choice, traced: {"error":"quota"} gives "quota", and {"message":"busy"}
                // gives "busy". Plain text "Bad Gateway" fails to parse and is used as is. A JSON
                // array, or an error field holding an object, throws and also falls back to the
                // raw body. A blank body gives null.
                val parsedError = if (errBody.isNotBlank()) {
                    try {
                        val jsonObj = Json.parseToJsonElement(errBody).jsonObject
                        jsonObj["error"]?.jsonPrimitive?.content
                            ?: jsonObj["message"]?.jsonPrimitive?.content
                            ?: errBody
                    } catch (_: Exception) {
                        errBody
                    }
                } else {
                    null
                }
                
                val disconnectedMsg = parsedError
                // Only a blank body reaches this fallback; for example, a 500 with no body yields
                // "Failed to upload lap (500 Internal Server Error)".
                val displayMsg = disconnectedMsg ?: "Failed to upload lap (${response.status})"
                return Result.failure(Exception(displayMsg))
            }
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes before the general one so that a timeout gets its own message; the
            // timeout exception itself is dropped.
            return Result.failure(Exception("Upload timed out. Please check your internet connection."))
        } catch (e: Exception) {
            // Any other failure, including a 2xx body that cannot be decoded, is passed on
            // unchanged.
            println("Upload error exception: ${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * Shares a lap with selected Discord users.
     */
    suspend fun shareLapDetailed(lapId: String, discordIds: List<String>): Result<Unit> {
        // Unlike uploadLap, a missing token is not printed.
        val token = readSessionToken() ?: return Result.failure(AuthenticationRequiredException("Not logged in. Please sign in with Discord."))
        
        try {
            // The POST carries the complete list of Discord ids, and updateLapShares sends its
            // list through this same request.
            val response = getHttpClient().post("$BASE_URL/api/telemetry/$lapId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                timeout {
                    requestTimeoutMillis = 30000
                    socketTimeoutMillis = 30000
                }
                setBody(TelemetryShareRequest(discordIds))
            }
            
            if (response.status.isSuccess()) {
                return Result.success(Unit)
            } else if (response.status == HttpStatusCode.Unauthorized) {
                return Result.failure(AuthenticationRequiredException("Discord session expired or invalid. Please re-authenticate."))
            } else if (response.status == HttpStatusCode.Forbidden) {
                return Result.failure(Exception("Permission denied to share laps."))
            } else {
                val errBody: String = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // The raw response text becomes the message, so a JSON error body reaches the
                // caller unparsed. uploadLap, by contrast, extracts its error or message field.
                return Result.failure(Exception(errBody.ifBlank { "Failed to share lap (${response.status})" }))
            }
        } catch (e: HttpRequestTimeoutException) {
            // Same catch order as uploadLap, so a timeout gets its own message rather than the
            // exception passed through below.
            return Result.failure(Exception("Sharing timed out. Please check your internet connection."))
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Collapses the Result to a Boolean, so the reason for a failure is lost; use shareLapDetailed
     * when the message is needed.
     */
    suspend fun shareLap(lapId: String, discordIds: List<String>): Boolean {
        return shareLapDetailed(lapId, discordIds).isSuccess
    }

    /**
     * Replaces the lap's whole share list with [discordIds]; a failure is thrown.
     */
    suspend fun updateLapShares(lapId: String, discordIds: List<String>) {
        // getOrThrow rethrows the stored exception itself, so an AuthenticationRequiredException
        // reaches the caller with its type intact.
        shareLapDetailed(lapId, discordIds).getOrThrow()
    }

    /**
     * Edits a shared lap's video link, comment or tyre; a null field stays as it is, a blank one is
     * cleared. Returns the lap as the server now holds it.
     */
    suspend fun updateLapMetadata(
        lapId: String,
        videoUrl: String? = null,
        comment: String? = null,
        tireType: String? = null
    ): Result<TelemetryLapDto> {
        val token = readSessionToken() ?: return Result.failure(AuthenticationRequiredException("Not logged in. Please sign in with Discord."))
        return try {
            // There is no timeout block here, so the client's default limits apply.
            val response = getHttpClient().put("$BASE_URL/api/telemetry/$lapId/metadata") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(TelemetryLapMetadataUpdateRequest(videoUrl, comment, tireType))
            }
            if (response.status.isSuccess()) {
                // On success the updated lap is decoded from the body. A decoding failure lands in
                // the catch below and becomes a failure Result.
                Result.success(response.body<TelemetryLapDto>())
            } else if (response.status == HttpStatusCode.Unauthorized) {
                Result.failure(AuthenticationRequiredException("Discord session expired or invalid. Please re-authenticate."))
            } else {
                // 403 and every other non-2xx status share this message, and the body is not read.
                Result.failure(Exception("Failed to update lap (${response.status})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Retrieves the list of Discord IDs shared for a specific lap.
     */
    suspend fun getLapShares(lapId: String): List<String> {
        // A missing token, a non-2xx status and any exception all give an empty list, so callers
        // cannot tell "no shares" from a failed lookup.
        val token = readSessionToken() ?: return emptyList()
        try {
            val response = getHttpClient().get("$BASE_URL/api/telemetry/$lapId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
                timeout {
                    requestTimeoutMillis = 15000
                    socketTimeoutMillis = 15000
                }
            }
            if (response.status.isSuccess()) {
                return response.body<List<String>>()
            }
        } catch (e: Exception) {
            // Ignore
        }
        return emptyList()
    }

    /**
     * Deletes a telemetry lap from the cloud database.
     */
    suspend fun deleteLap(lapId: String): Boolean {
        // Returns true only for a 2xx reply; a missing token, an error status or an exception all
        // give false.
        val token = readSessionToken() ?: return false
        try {
            val response = getHttpClient().delete("$BASE_URL/api/telemetry/$lapId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            return response.status.isSuccess()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Deletes a cloud lap matched by its shared UUID.
     */
    suspend fun deleteLapBySharedUuid(sharedUuid: String): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            // Uses the same result rules as deleteLap, but the lap is addressed by the sharedUuid
            // that uploadLap can send rather than by lap id.
            val response = getHttpClient().delete("$BASE_URL/api/telemetry/by-shared-uuid/$sharedUuid") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Builds a filtered search in which a null argument adds no query parameter at all.
     */
    suspend fun searchLaps(
        trackId: Int? = null,
        carId: Int? = null,
        trackName: String? = null,
        carName: String? = null,
        isTimeTrial: Boolean? = null,
        limit: Int? = null
    ): List<TelemetryLapDto> {
        val token = readSessionToken() ?: return emptyList()
        try {
            val response = getHttpClient().get("$BASE_URL/api/telemetry/search") {
                header(HttpHeaders.Authorization, "Bearer $token")
                if (trackId != null) parameter("trackId", trackId)
                if (carId != null) parameter("carId", carId)
                // Blank names are skipped like nulls, so trackName = "  " sends no trackName
                // parameter.
                if (!trackName.isNullOrBlank()) parameter("trackName", trackName)
                if (!carName.isNullOrBlank()) parameter("carName", carName)
                if (isTimeTrial != null) parameter("isTimeTrial", isTimeTrial)
                // A limit of 0 or -5 sends no limit parameter, while a limit of 20 sends limit=20.
                if (limit != null && limit > 0) parameter("limit", limit)
            }
            if (response.status.isSuccess()) {
                return response.body<List<TelemetryLapDto>>()
            } else {
                // The error status and body are only printed; the call then falls through to the
                // empty list below, just as an exception does.
                val errBody: String = try { response.bodyAsText() } catch (_: Exception) { "" }
                println("searchLaps error: Server returned HTTP ${response.status.value} - ${response.status.description}, body: $errBody")
            }
        } catch (e: Exception) {
            println("searchLaps exception: ${e.message}")
        }
        return emptyList()
    }

    /**
     * Downloads lap data from the cloud API.
     */
    suspend fun downloadLap(lapId: String): DownloadResult {
        val token = readSessionToken()
        if (token == null) {
            println("Download error: No session token found.")
            return DownloadResult.Error("No session token found.")
        }
        
        try {
            val response = getHttpClient().get("$BASE_URL/api/telemetry/$lapId/download") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // 404 and 410 map to LapNotAvailable rather than Error, so callers can treat a missing
            // or removed lap apart from a failure. Both are non-2xx and would otherwise reach the
            // error branch.
            if (response.status.value == 410 || response.status.value == 404) {
                return DownloadResult.LapNotAvailable
            } else if (response.status.isSuccess()) {
                // The lap body is returned as raw text and is not decoded here.
                return DownloadResult.Success(response.bodyAsText())
            } else {
                val errorMsg = "Download error: Server returned HTTP ${response.status.value} - ${response.status.description}"
                println(errorMsg)
                return DownloadResult.Error("Server returned HTTP ${response.status.value}")
            }
        } catch (e: Exception) {
            println("Download error exception: ${e.message}")
            e.printStackTrace()
            // A null exception message becomes "Unknown error", so an Error result from an
            // exception always carries text.
            return DownloadResult.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun searchUsers(name: String): List<UserSearchDto> {
        val token = readSessionToken() ?: return emptyList()
        try {
            // The name is sent as a query parameter even when it is empty. Failures give an empty
            // list, the same as a search with no matches.
            val response = getHttpClient().get("$BASE_URL/api/users/search") {
                header(HttpHeaders.Authorization, "Bearer $token")
                parameter("name", name)
            }
            if (response.status.isSuccess()) {
                return response.body<List<UserSearchDto>>()
            }
        } catch (e: Exception) {
            // Ignore
        }
        return emptyList()
    }

    /**
     * Same rule as searchUsers: any failure is indistinguishable from having no friends.
     */
    suspend fun getFriends(): List<UserSearchDto> {
        val token = readSessionToken() ?: return emptyList()
        try {
            val response = getHttpClient().get("$BASE_URL/api/users/friends") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status.isSuccess()) {
                return response.body<List<UserSearchDto>>()
            }
        } catch (e: Exception) {
            // Ignore
        }
        return emptyList()
    }

    suspend fun addFriend(friendDiscordId: String): Boolean {
        val token = readSessionToken() ?: return false
        try {
            val response = getHttpClient().post("$BASE_URL/api/users/friends") {
                header(HttpHeaders.Authorization, "Bearer $token")
                // addFriend sends the id as a query parameter on a POST with no body, while
                // removeFriend puts it in the path of a DELETE.
                parameter("friendDiscordId", friendDiscordId)
            }
            return response.status.isSuccess()
        } catch (e: Exception) {
            return false
        }
    }

    suspend fun removeFriend(friendDiscordId: String): Boolean {
        val token = readSessionToken() ?: return false
        try {
            // Returns true only for a 2xx reply; a missing token, an error status or an exception
            // give false.
            val response = getHttpClient().delete("$BASE_URL/api/users/friends/$friendDiscordId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            return response.status.isSuccess()
        } catch (e: Exception) {
            return false
        }
    }
}
