package com.garnonex.pitcrewhub.broadcast

import co.touchlab.kermit.Logger
import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Live broadcast: creates rooms on the broadcast relay, and streams the live telemetry to a room as
 * 72-byte driver frames (BroadcastTelemetryCodec) over the relay's websocket until stopped; the
 * relay passes them on to the room's spectators and overlays (runBroadcastLoop reconnects).
 */
class BroadcastTelemetryService private constructor() {

    internal val logger = Logger.withTag("BroadcastTelemetryService")

    // The app's shared client (with its server setting) plus websockets.
    internal val httpClient: HttpClient = getHttpClient().config { install(WebSockets) }

    @Volatile
    internal var isStreamingActive = false

    internal val _streamState = MutableStateFlow<BroadcastStreamState>(BroadcastStreamState.Idle)
    val streamState: StateFlow<BroadcastStreamState> = _streamState.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var streamJob: Job? = null

    /** Opens a room; its code is the PIN that drivers join with. */
    suspend fun createSession(sessionToken: String, title: String?): Result<BroadcastSessionInfo> = runCatching {
        val response = httpClient.post("$RELAY_URL/api/broadcast/sessions") {
            header(HttpHeaders.Authorization, "Bearer $sessionToken")
            contentType(ContentType.Application.Json)
            setBody(CreateBroadcastSessionRequest(title = title))
        }
        check(response.status.isSuccess()) {
            if (response.status.value == 401) "Sign in with Discord to host a session" else "Failed to create session (${response.status.value})"
        }
        response.body<BroadcastSessionInfo>()
    }

    /** The room's drivers and spectators now, or null when the room is unknown or the relay can't be reached. */
    suspend fun getSessionStatus(roomCode: String): BroadcastSessionStatus? = runCatching {
        val response = httpClient.get("$RELAY_URL/api/broadcast/sessions/${roomCode.trim().uppercase(Locale.ROOT)}")
        if (response.status.isSuccess()) response.body<BroadcastSessionStatus>() else null
    }.getOrNull()

    /** Streams [telemetryService]'s live telemetry to the room as [driverName] until [stopStreaming]. */
    fun startStreaming(roomCode: String, sessionToken: String?, driverName: String, telemetryService: GT7TelemetryService, driverIndex: Int = 0) {
        stopStreaming()
        isStreamingActive = true
        _streamState.value = BroadcastStreamState.Connecting(roomCode.trim().uppercase(Locale.ROOT))
        streamJob = scope.launch { runBroadcastLoop(this, roomCode, sessionToken, driverName, driverIndex, telemetryService) }
    }

    fun stopStreaming() {
        isStreamingActive = false
        streamJob?.cancel()
        streamJob = null
        _streamState.value = BroadcastStreamState.Idle
    }

    /**
     * One connection to the relay: sends a frame for each telemetry packet while reading the relay's
     * messages (the driver index it assigns, the spectator count). Ends when the relay closes the
     * socket; while streaming is still on, that is an error, with the relay's close code in its
     * message so that runBroadcastLoop tells a permanent close (4003/4009) from a drop.
     */
    internal suspend fun DefaultClientWebSocketSession.runBroadcastSession(
        roomCode: String,
        driverIndex: Int,
        framesSent: Ref.LongRef,
        telemetryService: GT7TelemetryService,
        driverName: String
    ) {
        var index = driverIndex
        var spectators = 0
        _streamState.value = BroadcastStreamState.Live(roomCode, index, framesSent.element, spectators)
        val startedMs = System.currentTimeMillis()
        val sender = launch {
            var lap: Short = -1
            var lapStartMs = startedMs
            var lastMs = 0L
            var distance = 0f
            telemetryService.telemetryFlow.collect { data ->
                val now = System.currentTimeMillis()
                if (data.currentLap != lap) { lap = data.currentLap; lapStartMs = now }
                // carSpeed is km/h
                if (lastMs != 0L) distance += data.carSpeed / 3.6f * (now - lastMs) / 1000f
                lastMs = now
                val frame = BroadcastTelemetryCodec.packDriverFrame(data, index, driverName, now - startedMs, now - lapStartMs, data.bestLap.toLong(), distance)
                send(Frame.Binary(true, frame))
                framesSent.element++
                _streamState.value = BroadcastStreamState.Live(roomCode, index, framesSent.element, spectators)
            }
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val message = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                message["driverIndex"]?.jsonPrimitive?.intOrNull?.let { index = it }
                message["spectators"]?.jsonPrimitive?.intOrNull?.let { spectators = it }
                _streamState.value = BroadcastStreamState.Live(roomCode, index, framesSent.element, spectators)
            }
        } finally {
            sender.cancel()
        }
        val reason = closeReason.await()
        if (isStreamingActive) throw IllegalStateException("Broadcast relay closed the connection (${reason?.code}: ${reason?.message})")
    }

    companion object {
        private const val RELAY_URL = "https://relay.example"

        @Volatile
        private var instance: BroadcastTelemetryService? = null

        fun getInstance(): BroadcastTelemetryService =
            instance ?: synchronized(this) { instance ?: BroadcastTelemetryService().also { instance = it } }
    }
}
