/*
 * Sends Discord-related requests to the app's backend rather than to Discord itself: it lists
 * guilds and channels and posts share payloads of several kinds. Every request method first reads
 * the session token with readSessionToken and sends it as a Bearer Authorization header on one
 * request made through getHttpClient. A missing token turns into a fallback result with no network
 * call. fetchGuilds returns a sealed result that separates expired auth from other errors, and the
 * other methods reduce failures to false or an empty list instead of throwing. Most share calls
 * post a JSON body; shareTelemetry, shareProgress and shareRaceOverview can send a multipart form
 * instead, with a JSON "request" part and a binary "file" part.
 */
package com.garnonex.pitcrewhub.discord

import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.readSessionToken
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Server-backed Discord API calls.
 * These call the app's backend instead of calling Discord directly.
 * All calls require an active session token in Authorization: Bearer header.
 */
object DiscordShareApiClient {

    /**
     * Fetch the list of Discord guilds (servers) the authenticated user belongs to.
     * Returns a sealed result so the UI can decide whether a re-auth is needed
     * (e.g. the Discord token expired).
     */
    suspend fun fetchGuilds(): GetGuildsResult {
        val token = readSessionToken()
        // A blank token counts as missing too, so an empty stored token yields TokenExpired
        // without touching the network.
        if (token.isNullOrBlank()) {
            return GetGuildsResult.TokenExpired("No active Discord session found. Please authenticate with Discord.")
        }
        return try {
            val response = getHttpClient().get("https://backend.example/api/discord/guilds") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            when {
                // Decoding the body as a list of DiscordGuild can throw; such a failure lands in
                // the outer catch and is classified by its message there.
                response.status.isSuccess() -> GetGuildsResult.Success(response.body<List<DiscordGuild>>())
                else -> {
                    // Try to parse a structured error body.
                    val errorBody = try { response.body<Map<String, String>>() } catch (_: Exception) { null }
                    // For example, a 502 with an HTML body gives the message "Failed to load
                    // Discord servers (502)".
                    val errorMessage = errorBody?.get("error")
                        ?: "Failed to load Discord servers (${response.status.value})"
                    val errorCode = errorBody?.get("code")
                    // Any one signal is enough: 401, 403, the DISCORD_TOKEN_EXPIRED code, or
                    // either phrase anywhere in the message, ignoring case. A 400 whose error
                    // reads "Please re-authenticate" therefore becomes TokenExpired, not Error.
                    val isTokenExpired = response.status == HttpStatusCode.Unauthorized ||
                        response.status == HttpStatusCode.Forbidden ||
                        errorCode == "DISCORD_TOKEN_EXPIRED" ||
                        errorMessage.contains("re-authenticate", ignoreCase = true) ||
                        errorMessage.contains("token expired", ignoreCase = true)
                    if (isTokenExpired) {
                        GetGuildsResult.TokenExpired(errorMessage)
                    } else {
                        GetGuildsResult.Error(errorMessage)
                    }
                }
            }
        } catch (e: Exception) {
            // Thrown exceptions are classified by their text alone, so a message containing "401"
            // or "unauthorized" asks for re-auth. An exception with no message becomes
            // Error("Connection error").
            val msg = e.message ?: "Connection error"
            // Treat 401/"token expired" surfaced as exceptions too.
            if (msg.contains("401") || msg.contains("DISCORD_TOKEN_EXPIRED", ignoreCase = true) ||
                msg.contains("unauthorized", ignoreCase = true)
            ) {
                GetGuildsResult.TokenExpired(msg)
            } else {
                GetGuildsResult.Error(msg)
            }
        }
    }

    /**
     * Convenience: returns an empty list on any failure.
     * Prefer [fetchGuilds] so callers can distinguish a hard error from an expired token.
     */
    suspend fun getGuilds(): List<DiscordGuild> {
        val res = fetchGuilds()
        // Both TokenExpired and Error collapse to an empty list, which callers cannot tell apart
        // from a user who belongs to no guilds.
        return if (res is GetGuildsResult.Success) res.guilds else emptyList()
    }

    suspend fun getChannels(guildId: String): List<DiscordChannel> {
        // Only a null token stops the call here. The guildId is placed into the path as given.
        val token = readSessionToken() ?: return emptyList()
        return try {
            // The status is not checked before decoding, so any exception, including a body that
            // does not decode as a channel list, ends in an empty list.
            getHttpClient().get("https://backend.example/api/discord/guilds/$guildId/channels") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }.body<List<DiscordChannel>>()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Returns true only for a 2xx status. A non-success status and any exception both give false,
     * with no detail kept.
     */
    suspend fun shareStats(payload: ShareStatsPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/stats") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // The payload object is handed to the client as is; the JSON content type set
                // above tells the client how to encode it.
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Same request pattern and true/false rule as shareStats, sent to the comparison route.
     */
    suspend fun shareComparison(payload: ShareComparisonPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/comparison") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Sends a file together with its metadata, so the body is multipart instead of plain JSON.
     */
    suspend fun shareTelemetry(payload: ShareTelemetryPayload, fileBytes: ByteArray, filename: String): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            // The payload is encoded to a string by hand because it travels as one form part, not
            // as the whole request body. An encoding failure is caught below and returns false.
            val jsonPayload = Json.encodeToString(ShareTelemetryPayload.serializer(), payload)
            val response = getHttpClient().post("https://backend.example/api/discord/share/telemetry") {
                header(HttpHeaders.Authorization, "Bearer $token")
                // No content type is set on the request. The multipart body supplies
                // multipart/form-data along with its boundary.
                setBody(MultiPartFormDataContent(
                    formData {
                        append("request", jsonPayload, Headers.build {
                            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        })
                        append("file", fileBytes, Headers.build {
                            append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                            // The caller's filename is placed between the quotes exactly as given.
                            append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                        })
                    }
                ))
            }
            response.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Same JSON post pattern as shareStats, sent to the time-trial route.
     */
    suspend fun shareTimeTrial(payload: ShareTimeTrialPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/timetrial") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Takes the same ShareTimeTrialPayload type as shareTimeTrial but posts it to the daily route.
     */
    suspend fun shareDailyRace(payload: ShareTimeTrialPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/daily") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Same JSON post pattern, sent to the battle route.
     */
    suspend fun shareBattle(payload: ShareBattlePayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/battle") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Same JSON post pattern, sent to the future-races route.
     */
    suspend fun shareFutureDailyRaces(payload: ShareFutureDailyRacesPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/future-races") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Same JSON post pattern, sent to the active-events route.
     */
    suspend fun shareActiveEvents(payload: ShareActiveEventsPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/active-events") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    suspend fun shareProgress(payload: ShareProgressPayload, imageBytes: ByteArray? = null): Boolean {
        // Unlike most methods here, a missing token is logged to standard output before false is
        // returned.
        val token = readSessionToken() ?: run {
            println("shareProgress: missing session token")
            return false
        }
        return try {
            // The payload is encoded even when the JSON branch is taken, so an encoding exception
            // makes either path return false.
            val jsonPayload = Json.encodeToString(ShareProgressPayload.serializer(), payload)
            
            // A null or zero-length array takes the JSON branch. For example, ByteArray(0) sends
            // the payload alone, with no image part.
            val response = if (imageBytes != null && imageBytes.isNotEmpty()) {
                getHttpClient().post("https://backend.example/api/discord/share/progress") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    setBody(MultiPartFormDataContent(
                        formData {
                            append("request", jsonPayload, Headers.build {
                                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                            })
                            // The bytes are labelled as PNG under a fixed filename, whatever they
                            // actually contain.
                            append("file", imageBytes, Headers.build {
                                append(HttpHeaders.ContentType, ContentType.Image.PNG.toString())
                                append(HttpHeaders.ContentDisposition, "filename=\"dr_progress.png\"")
                            })
                        }
                    ))
                }
            } else {
                getHttpClient().post("https://backend.example/api/discord/share/progress") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }
            }
            
            if (response.status.isSuccess()) {
                true
            } else {
                // The error body is read on a best-effort basis; if reading it fails, an empty
                // string is logged along with the status.
                val errorBody = try { response.bodyAsText() } catch (_: Exception) { "" }
                println("Failed to share progress to Discord: ${response.status} - $errorBody")
                false
            }
        } catch (e: Exception) {
            println("Error sharing progress to Discord: ${e.message}")
            false
        }
    }

    /**
     * Same JSON post pattern, sent to the meta-cars route.
     */
    suspend fun shareMetaCars(payload: ShareMetaCarsPayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/meta-cars") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }

    /**
     * Shares a race overview; with image bytes the PNG goes along in a multipart request, as in
     * shareProgress, otherwise the payload is sent as JSON.
     */
    suspend fun shareRaceOverview(payload: ShareRaceOverviewPayload, imageBytes: ByteArray? = null): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            // One URL serves both branches, so the JSON and multipart forms reach the same backend
            // route.
            val url = "https://backend.example/api/discord/share/race-overview"
            val response = if (imageBytes != null && imageBytes.isNotEmpty()) {
                // The payload is encoded only when the multipart branch is used, unlike
                // shareProgress, which encodes it in every case.
                val jsonPayload = Json.encodeToString(ShareRaceOverviewPayload.serializer(), payload)
                getHttpClient().post(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    setBody(MultiPartFormDataContent(
                        formData {
                            append("request", jsonPayload, Headers.build {
                                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                            })
                            append("file", imageBytes, Headers.build {
                                append(HttpHeaders.ContentType, ContentType.Image.PNG.toString())
                                append(HttpHeaders.ContentDisposition, "filename=\"race_overview.png\"")
                            })
                        }
                    ))
                }
            } else {
                getHttpClient().post(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }
            }
            // A non-success status returns false without logging; only exceptions are printed
            // below.
            response.status.isSuccess()
        } catch (e: Exception) {
            println("Error sharing race overview to Discord: ${e.message}")
            false
        }
    }

    /**
     * Same JSON post pattern, sent to the league route.
     */
    suspend fun shareLeague(payload: ShareLeaguePayload): Boolean {
        val token = readSessionToken() ?: return false
        return try {
            getHttpClient().post("https://backend.example/api/discord/share/league") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.status.isSuccess()
        } catch (_: Exception) { false }
    }
}
