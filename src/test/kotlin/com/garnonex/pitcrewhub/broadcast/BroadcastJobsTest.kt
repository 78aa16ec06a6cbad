/*
 * Runs the live broadcast path end to end over loopback. A server from stubs.startStubServer
 * relays the frames, a Ktor websocket client acts as the viewer, and ConsoleStandIn feeds a
 * GT7TelemetryService whose samples the BroadcastTelemetryService singleton encodes and sends. The
 * first test creates a room and waits until the viewer is counted before streaming starts. It then
 * decodes one binary frame and checks the Live state, and after stopping it checks Idle and a
 * falling driver count. The second test checks that hosting is refused without sign-in and that
 * streaming to an unknown room ends on its own. Both tests drive the same singleton, so each must
 * leave it stopped.
 */
package com.garnonex.pitcrewhub.broadcast

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import stubs.ConsoleStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Live broadcast against the stand-in relay, with the console stand-in feeding the telemetry (loopback only). */
class BroadcastJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // Points user.home at target/test-home, so anything the code under test resolves from
            // the home directory lands under the build directory.
            System.setProperty("user.home", File("target/test-home").absolutePath)
            // One JVM runs every test class: the server may already be up.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    /**
     * A process-wide instance shared by both tests, so a stream left running by one test would
     * still be running in the other.
     */
    private val service = BroadcastTelemetryService.getInstance()

    @Test
    fun `a hosted room relays the live telemetry as frames to a viewer, and stopping closes the stream`() = runBlocking {
        // Saves a signed-in session for the broadcasting user before a room is hosted.
        saveSession("broadcaster", "racer", "", null, "broadcaster")
        val created = mutableStateOf<BroadcastSessionInfo?>(null)
        val joinRoomCode = mutableStateOf("")
        val error = mutableStateOf<String?>(null)
        // createBroadcastSession reports only through the state holders: created gets the session
        // info, joinRoomCode gets its room code and error would get a message; the next line reads
        // created straight away, so the call has finished its work when it returns.
        createBroadcastSession(mutableStateOf(false), error, mutableStateOf("broadcaster"), mutableStateOf("Round 4"), created, joinRoomCode)
        val session = created.value!!
        assertEquals(session.roomCode, joinRoomCode.value)
        assertTrue(session.getEffectiveTowerUrl().startsWith(System.getenv("PITCREWHUB_SERVER") + "/overlay/tower.html?room="))

        // Unlimited capacity means the viewer's send never suspends while the test is busy
        // elsewhere.
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val viewer = HttpClient(CIO) { install(WebSockets) }
        // The viewer runs in its own job on the IO dispatcher and forwards only binary frames,
        // dropping text frames; the finally block cancels it.
        val viewerJob = launch(Dispatchers.IO) {
            viewer.webSocket(session.getEffectiveSpectatorUrl()) { for (f in incoming) if (f is Frame.Binary) frames.send(f.data) }
        }
        val console = ConsoleStandIn().start()
        val telemetry = GT7TelemetryService("127.0.0.1")
        try {
            telemetry.startListening()
            // Polls every 50 ms until the relay reports exactly one spectator, so the viewer is
            // attached before any frame is sent.
            withTimeout(5_000) { while (service.getSessionStatus(session.roomCode)?.connectedSpectators != 1) delay(50) }
            // The room code is passed lowercased, yet the Live state must later report the
            // session's own code.
            service.startStreaming(session.roomCode.lowercase(), "broadcaster", "Max Power", telemetry)

            val frame = withTimeout(10_000) { frames.receive() }
            assertEquals(BroadcastTelemetryCodec.DRIVER_FRAME_SIZE, frame.size)
            // The magic is a little-endian 16-bit value: byte 0 is the low byte and byte 1 is the
            // high byte.
            assertEquals(BroadcastTelemetryCodec.DRIVER_FRAME_MAGIC, (frame[0].toInt() and 0xFF) or ((frame[1].toInt() and 0xFF) shl 8))
            // Bytes 56 to 71 carry the driver name, padded with NUL bytes to 16 bytes.
            assertEquals("Max Power", frame.copyOfRange(56, 72).decodeToString().trimEnd('\u0000'))
            // Bytes 32 and 33 form an unsigned little-endian speed that must be non-zero, so the
            // console feed has to report motion.
            assertTrue((frame[32].toInt() and 0xFF) or ((frame[33].toInt() and 0xFF) shl 8) > 0, "speed in tenths of km/h")
            // first suspends on the state flow until it reaches Live with one spectator and at
            // least one frame sent.
            val live = withTimeout(5_000) { service.streamState.first { it is BroadcastStreamState.Live && it.spectatorCount == 1 && it.framesSent > 0 } }
            assertEquals(session.roomCode, (live as BroadcastStreamState.Live).roomCode)
            assertEquals(1, service.getSessionStatus(session.roomCode)!!.connectedDrivers)

            // stopStreaming sets Idle before returning, but the relay drops the driver
            // asynchronously, hence the polling loop after the check.
            service.stopStreaming()
            assertEquals(BroadcastStreamState.Idle, service.streamState.value)
            withTimeout(5_000) { while (service.getSessionStatus(session.roomCode)!!.connectedDrivers != 0) delay(50) }
        } finally {
            // Runs again after a failed assertion, so the singleton never stays streaming into
            // later tests; the telemetry listener and the console feed are stopped after it.
            service.stopStreaming()
            telemetry.stopListening()
            console.stop()
            viewerJob.cancel()
        }
    }

    @Test
    fun `hosting needs a session, and the relay's refusal of an unknown room ends streaming for good`() = runBlocking {
        val created = mutableStateOf<BroadcastSessionInfo?>(null)
        val error = mutableStateOf<String?>(null)
        // With empty values passed in, creation is refused with the sign-in message and created
        // stays null.
        createBroadcastSession(mutableStateOf(false), error, mutableStateOf(""), mutableStateOf(""), created, mutableStateOf(""))
        assertEquals("Sign in with Discord to host a session", error.value)
        assertEquals(null, created.value)

        // The relay has no room NOROOM. startStreaming returns with the flag set, and the refusal
        // must clear it within 5 s and return the state to Idle. The telemetry service is never
        // started.
        service.startStreaming("NOROOM", "broadcaster", "Max", GT7TelemetryService("127.0.0.1"))
        assertTrue(service.isStreamingActive)
        withTimeout(5_000) { while (service.isStreamingActive) delay(50) }
        assertEquals(BroadcastStreamState.Idle, service.streamState.value)
        assertFalse(service.isStreamingActive)
    }
}
