/*
 * Runs GT7TelemetryService on loopback against ConsoleStandIn and follows what comes out of it:
 * telemetryFlow, status, the UDP forwarding socket, and the lap DAO. The first test enables lap
 * saving and forwarding in dataStore before listening starts. It then waits for parsed data, the
 * Connected status, a forwarded packet, a saved lap row with its file, the rejection of a short
 * lap, and NoSignal after the console stops. The second test checks that stopping and restarting
 * listening right away still leaves a working listener. The init block sets one temporary home for
 * the JVM, guarded by a system property, so later test instances reuse it.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garnonex.pitcrewhub.dataStore
import com.garnonex.pitcrewhub.data.getAppDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.ConsoleStandIn
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The service against the console stand-in, on loopback only: the PlayStation IP is 127.0.0.1, so
 * no discovery runs.
 */
class GT7TelemetryServiceTest {
    /**
     * init runs for every test instance. The property check keeps user.home on the first temporary
     * folder so laps and settings stay in one place.
     */
    init {
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun liveLapIsParsedSavedAndForwarded() = runBlocking {
        // Port 0 lets the system pick a free port, which is then stored as the forward target. The
        // 5 s soTimeout makes receive throw instead of blocking forever.
        val forwardSocket = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
        dataStore.edit {
            it[booleanPreferencesKey("save_lap_history_enabled")] = true
            it[booleanPreferencesKey("udp_forward_enabled")] = true
            it[stringPreferencesKey("udp_forward_ip")] = "127.0.0.1"
            it[intPreferencesKey("udp_forward_port")] = forwardSocket.localPort
        }
        val console = ConsoleStandIn(speed = 15.0).start()
        val service = GT7TelemetryService("127.0.0.1")
        val lapDao = getAppDatabase().savedLapDao()
        // The app database may already hold laps from earlier tests, so the test waits for the
        // count to grow past this baseline.
        val before = lapDao.getAllLaps().size
        try {
            service.startListening()
            val first = withTimeout(10_000) { service.telemetryFlow.first() }
            assertTrue(first.carSpeed > 0f)
            assertEquals(console.car.carId, first.carId)
            assertTrue(first.currentLap >= 1)
            assertEquals(TelemetryStatus.Connected, withTimeout(5_000) { service.status.first { it == TelemetryStatus.Connected } })

            // The forwarded copy is a packet A that the app's own decryptor reads back.
            val fwd = ByteArray(400)
            val packet = DatagramPacket(fwd, fwd.size)
            forwardSocket.receive(packet)
            // A forwarded packet A is 296 bytes, the same size TelemetryProtocolTest uses for that
            // type.
            assertEquals(296, packet.length)
            val key = "Simulator Interface Packet GT7 v".encodeToByteArray()
            assertEquals(Gt7PacketType.PACKET_A, Salsa20Decryptor.decryptAutoInPlace(fwd, 296, key, IntArray(16), ByteArray(64), IntArray(16)))

            // A completed lap lands as a file and a row.
            val saved = withTimeout(30_000) {
                // Polls every 200 ms; withTimeout fails the test if no new row appears within 30
                // s.
                while (lapDao.getAllLaps().size <= before) delay(200)
                lapDao.getAllLaps().first()
            }
            assertTrue(saved.lapTimeMillis >= 10_000)
            assertEquals("Car ID: ${console.car.carId}", saved.carName)
            assertTrue(!saved.stintUuid.isNullOrBlank())
            delay(500)
            val file = File(saved.filePath)
            assertTrue(file.exists() && file.length() > 0)
            val packets = GT7LapBinaryReader.parsePackets(file.readBytes())
            assertTrue(packets.isNotEmpty())
            assertEquals(Gt7PacketType.MAGIC_G7S0, packets.first().magic)

            // A lap that the game times under 10 s is not kept.
            val count = lapDao.getAllLaps().size
            // Resets the car's distance and lap start and bumps the lap with a 5 000 ms last lap,
            // which the game reports as a lap under 10 s.
            console.car.distance = 0.0
            console.car.lapStartMs = console.car.timeOnTrackMs
            console.car.lastLapMs = 5_000
            console.car.lap += 1
            delay(1_000)
            // After 1 s the row count is unchanged, so the short lap was dropped.
            assertEquals(count, lapDao.getAllLaps().size)

            // The console falls silent: the status turns to No Signal.
            console.stop()
            assertEquals(TelemetryStatus.NoSignal, withTimeout(5_000) { service.status.first { it == TelemetryStatus.NoSignal } })
        } finally {
            // The finally block stops the service, the console and the forward socket even if an
            // assertion fails; console.stop also runs earlier in the body.
            service.stopListening()
            console.stop()
            forwardSocket.close()
        }
    }

    @Test
    fun listeningStoppedAndStartedAgainAtOnceStillReceives() = runBlocking {
        val service = GT7TelemetryService("127.0.0.1")
        val console = ConsoleStandIn()
        try {
            service.startListening()
            // The 500 ms pause gives the first listener time to reach its receive before it is
            // stopped.
            delay(500)
            // The first listener is still waiting in its receive when the second one starts.
            service.stopListening()
            service.startListening()
            delay(2_500)
            console.start()
            // Connected within 10 s of the console starting shows that the restarted listener
            // receives packets.
            assertEquals(TelemetryStatus.Connected, withTimeout(10_000) { service.status.first { it == TelemetryStatus.Connected } })
        } finally {
            service.stopListening()
            console.stop()
        }
    }
}
