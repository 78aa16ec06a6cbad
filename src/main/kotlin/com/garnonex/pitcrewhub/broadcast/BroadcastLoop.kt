package com.garnonex.pitcrewhub.broadcast

import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService

import io.ktor.client.plugins.websocket.webSocket

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Main broadcast loop: connects to the PitCrew WebSocket relay and keeps the
 * broadcast session running.
 *
 * - Auto-reconnect on dropped sockets, retrying every 3 seconds
 * - Permanent failure only on server-side terminal codes (4003/4009)
 *   or when another client has taken over the session
 */
internal suspend fun BroadcastTelemetryService.runBroadcastLoop(
    scope: CoroutineScope,
    roomCode: String,
    sessionToken: String?,
    driverName: String,
    driverIndex: Int,
    telemetryService: GT7TelemetryService
) {
    // Created once outside the loop, so the frame count carries over across reconnects instead of
    // restarting for each socket.
    val framesSent = Ref.LongRef()
    // Trimmed and upper-cased with a fixed locale, so " ab12 " becomes "AB12" whatever the device
    // language.
    val normalizedRoom = roomCode.trim().uppercase(Locale.ROOT)

    val apiUrl = "https://relay.example"
    val wsBase = if (apiUrl.startsWith("https://")) {
        "wss://" + apiUrl.removePrefix("https://")
    } else {
        "ws://" + apiUrl.removePrefix("http://")
    }
    val wsUrl = "$wsBase/ws/broadcast?room=$normalizedRoom&role=driver&token=${sessionToken ?: ""}"

    // The session token is left out of the log line
    logger.i { "Connecting broadcast WebSocket to $wsBase/ws/broadcast?room=$normalizedRoom&role=driver (driver: $driverName)" }

    while (isStreamingActive && scope.isActive) {
        try {
            httpClient.webSocket(wsUrl) {
                runBroadcastSession(normalizedRoom, driverIndex, framesSent, telemetryService, driverName)
            }
        } catch (e: Exception) {
            // A null message becomes empty, matches no terminal code, and so takes the retry path.
            val msg = e.message ?: ""
            
            // Recognize permanent failure codes
            val isPermanentKick = msg.contains("4009") || msg.contains("4003") || msg.contains("another client", ignoreCase = true)
            
            if (isPermanentKick) {
                logger.w { "Broadcast WebSocket terminated permanently: $msg" }
                isStreamingActive = false
                _streamState.value = BroadcastStreamState.Idle
                break
            }

            if (isStreamingActive) {
                logger.w(e) { "Broadcast WebSocket disconnected, retrying in 3s..." }
                _streamState.value = BroadcastStreamState.Connecting(normalizedRoom)
                delay(3000L)
            } else {
                // Streaming was switched off during the session, so the drop is expected and no
                // retry follows.
                break
            }
        }
    }

    if (!isStreamingActive) {
        _streamState.value = BroadcastStreamState.Idle
    }
}
