/*
 * Wraps the racing app backend's Discord voice endpoints as suspend calls over the shared
 * httpClient, each sending its token as a Bearer Authorization header. Listing channels and
 * connecting throw on a non-2xx status, with a message taken from the JSON error body. Disconnect,
 * heartbeat and audio playback catch exceptions and report success as a Boolean instead.
 */
package com.garnonex.pitcrewhub.discord

import com.garnonex.pitcrewhub.httpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object DiscordVoiceApiClient {

    suspend fun fetchVoiceChannels(accessToken: String, guildId: String): List<DiscordChannel> {
        val response = httpClient.get("https://racing-app.example/api/discord/voice/channels") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            parameter("guildId", guildId)
        }

        if (!response.status.isSuccess()) {
            // The error body is read as a flat string map. If it can't be parsed that way,
            // errorMap is null and both the code and the message fall back below.
            val errorMap = try {
                response.body<Map<String, String>>()
            } catch (e: Exception) {
                null
            }
            val errorCode = errorMap?.get("code")
            val errorMsg = errorMap?.get("error") ?: "Server error (Status: ${response.status.value})"

            // A 401, the DISCORD_TOKEN_EXPIRED code, or any message containing "re-authenticate"
            // in any case is raised as DiscordTokenExpiredException. Callers can then tell it
            // apart from the plain Exception thrown below.
            if (response.status == HttpStatusCode.Unauthorized || 
                errorCode == "DISCORD_TOKEN_EXPIRED" || 
                errorMsg.contains("re-authenticate", ignoreCase = true)) {
                throw DiscordTokenExpiredException(errorMsg)
            }

            throw Exception(errorMsg)
        }

        return response.body()
    }

    suspend fun connectVoiceChannel(sessionToken: String, guildId: String, channelId: String) {
        val response = httpClient.post("https://racing-app.example/api/discord/voice/connect") {
            header(HttpHeaders.Authorization, "Bearer $sessionToken")
            contentType(ContentType.Application.Json)
            setBody(ConnectVoiceChannelRequest(guildId, channelId))
        }

        if (!response.status.isSuccess()) {
            // The fallback message covers both a body without an "error" key and one that can't be
            // parsed. For example, a 503 with a non-JSON body gives "Server error (Status: 503)".
            val errorMsg = try {
                val errorMap = response.body<Map<String, String>>()
                errorMap["error"] ?: "Server error (Status: ${response.status.value})"
            } catch (e: Exception) {
                "Server error (Status: ${response.status.value})"
            }
            throw Exception(errorMsg)
        }
    }

    suspend fun disconnectVoiceChannel(sessionToken: String): Boolean {
        // A caught exception and a non-2xx status both yield false, so a false result doesn't say
        // which of the two happened.
        return try {
            val response = httpClient.post("https://racing-app.example/api/discord/voice/disconnect") {
                header(HttpHeaders.Authorization, "Bearer $sessionToken")
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun sendHeartbeat(sessionToken: String): Boolean {
        // Same contract as disconnect: false on any caught exception or non-success status.
        return try {
            val response = httpClient.post("https://racing-app.example/api/discord/voice/heartbeat") {
                header(HttpHeaders.Authorization, "Bearer $sessionToken")
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun playAudioEvent(
        sessionToken: String,
        soundType: String,
        frequencyHz: Int,
        durationMs: Int,
        text: String
    ): Boolean {
        return try {
            // All four sound fields travel in one JSON body. True is returned only for a 2xx
            // status.
            val response = httpClient.post("https://racing-app.example/api/discord/voice/play") {
                header(HttpHeaders.Authorization, "Bearer $sessionToken")
                contentType(ContentType.Application.Json)
                setBody(PlayAudioEventRequest(soundType, frequencyHz, durationMs, text))
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }
}
