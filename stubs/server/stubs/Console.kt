// Stand-in for the game console's telemetry output: a UDP program on 127.0.0.1 only. It takes the one-byte
// heartbeat on port 33739 ('A', 'B' or '~') and, for 10 s after each heartbeat, sends 60 packets a second to the
// sender's address and port: a simulated car going round a closed loop (two 400 m straights and two 80 m-radius
// bends, about 1303 m), with speed, rpm, gear, position, lap count and lap times, fuel and tyre temperatures,
// laid out as GTData parses them and Salsa20-encrypted as Salsa20Decryptor expects (the key, the IV at byte 64
// and the heartbeat's IV mask; bouncycastle does the cipher).
// Start: `mvn -B -q test-compile exec:java@console` (`-Dexec.args="PORT SPEED"`; a speed over 1 runs the car faster
// than real time). Point the app at it with the PlayStation IP 127.0.0.1.
package stubs

import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

private const val STRAIGHT = 400.0
private const val RADIUS = 80.0
private val BEND = PI * RADIUS
val CONSOLE_LAP_LENGTH = 2 * STRAIGHT + 2 * BEND

/** The simulated car: distance along the loop, speed, lap, times and fuel, advanced in steps of dt seconds. */
class ConsoleCar(val carId: Int = 1234, val totalLaps: Int = 20) {
    var distance = 0.0
    var speed = 20.0
    var lap = 1
    var timeOnTrackMs = 0.0
    var lapStartMs = 0.0
    var lastLapMs = -1
    var bestLapMs = -1
    var fuel = 100.0
    var throttle = 0.0
    var brake = 0.0
    private val cornerSpeed = 25.0
    private val topSpeed = 55.0

    /** 0..1 along the straight or bend that holds [s], and whether it is a bend. */
    private fun segment(s: Double): Pair<Int, Double> {
        val bounds = doubleArrayOf(STRAIGHT, STRAIGHT + BEND, 2 * STRAIGHT + BEND, CONSOLE_LAP_LENGTH)
        var start = 0.0
        for (i in bounds.indices) {
            if (s < bounds[i]) return i to (s - start)
            start = bounds[i]
        }
        return 3 to (s - start)
    }

    fun step(dt: Double) {
        val (seg, along) = segment(distance)
        if (seg % 2 == 1) {
            throttle = 0.4; brake = 0.0; speed = cornerSpeed
        } else {
            val toBend = STRAIGHT - along
            val allowed = sqrt(cornerSpeed * cornerSpeed + 2 * 10.0 * toBend)
            if (speed > allowed) {
                throttle = 0.0; brake = 0.8; speed = maxOf(cornerSpeed, speed - 10.0 * dt)
            } else {
                throttle = 1.0; brake = 0.0; speed = minOf(topSpeed, speed + 6.0 * dt)
            }
        }
        distance += speed * dt
        timeOnTrackMs += dt * 1000
        fuel = maxOf(0.0, fuel - speed * dt * 0.004)
        if (distance >= CONSOLE_LAP_LENGTH) {
            distance -= CONSOLE_LAP_LENGTH
            lastLapMs = (timeOnTrackMs - lapStartMs).toInt()
            if (bestLapMs < 0 || lastLapMs < bestLapMs) bestLapMs = lastLapMs
            lapStartMs = timeOnTrackMs
            lap++
        }
    }

    /** Position (x, z) and heading (radians) on the loop: straights along x, bends at both ends. */
    fun pose(): Triple<Double, Double, Double> {
        val (seg, along) = segment(distance)
        return when (seg) {
            0 -> Triple(along - STRAIGHT / 2, -RADIUS, 0.0)
            1 -> { val a = along / RADIUS; Triple(STRAIGHT / 2 + RADIUS * sin(a), -RADIUS * cos(a), a) }
            2 -> Triple(STRAIGHT / 2 - along, RADIUS, PI)
            else -> { val a = along / RADIUS; Triple(-STRAIGHT / 2 - RADIUS * sin(a), RADIUS * cos(a), PI + a) }
        }
    }

    val gear: Int get() = minOf(6, 1 + (speed / 10.0).toInt())
    val rpm: Double get() = 2000.0 + (speed - (gear - 1) * 10.0) / 10.0 * 5500.0

    /** The decrypted packet, [size] bytes (296, 316 or 344), laid out at GTData's offsets. */
    fun packet(size: Int, packageId: Int): ByteArray {
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        val (x, z, heading) = pose()
        val inBend = segment(distance).first % 2 == 1
        val vx = speed * cos(heading)
        val vz = speed * sin(heading)
        b.putInt(0x00, 0x47375330)
        b.putFloat(0x04, x.toFloat()); b.putFloat(0x08, 5f); b.putFloat(0x0C, z.toFloat())
        b.putFloat(0x10, vx.toFloat()); b.putFloat(0x14, 0f); b.putFloat(0x18, vz.toFloat())
        b.putFloat(0x20, (heading / PI).toFloat())
        b.putFloat(0x30, if (inBend) (speed / RADIUS).toFloat() else 0f)
        b.putFloat(0x38, 0.08f)
        b.putFloat(0x3C, rpm.toFloat())
        b.putFloat(0x44, fuel.toFloat()); b.putFloat(0x48, 100f)
        b.putFloat(0x4C, speed.toFloat())
        b.putFloat(0x50, 1f)
        b.putFloat(0x54, 4f); b.putFloat(0x58, 85f); b.putFloat(0x5C, 95f)
        val warm = (speed / 55.0 * 15.0).toFloat()
        b.putFloat(0x60, 72f + warm); b.putFloat(0x64, 73f + warm); b.putFloat(0x68, 70f + warm); b.putFloat(0x6C, 71f + warm)
        b.putInt(0x70, packageId)
        b.putShort(0x74, lap.toShort()); b.putShort(0x76, totalLaps.toShort())
        b.putInt(0x78, bestLapMs); b.putInt(0x7C, lastLapMs)
        b.putInt(0x80, timeOnTrackMs.toInt())
        b.putShort(0x84, 3); b.putShort(0x86, 8)
        b.putShort(0x88, 7000); b.putShort(0x8A, 7800); b.putShort(0x8C, 220)
        b.put(0x8E, 1) // in race, not paused
        b.put(0x90, (gear or (minOf(6, gear + 1) shl 4)).toByte())
        b.put(0x91, (throttle * 255).toInt().toByte()); b.put(0x92, (brake * 255).toInt().toByte())
        val wheel = (speed / 0.33).toFloat()
        for (i in 0 until 4) {
            b.putFloat(0xA4 + 4 * i, wheel); b.putFloat(0xB4 + 4 * i, 0.33f); b.putFloat(0xC4 + 4 * i, 0.05f)
        }
        b.putFloat(0xF4, 0f); b.putFloat(0xF8, 1f); b.putFloat(0xFC, rpm.toFloat())
        val ratios = floatArrayOf(3.2f, 2.2f, 1.6f, 1.25f, 1.0f, 0.85f, 0f, 0f)
        for (i in ratios.indices) b.putFloat(0x104 + 4 * i, ratios[i])
        b.putInt(0x124, carId)
        if (size >= 316) {
            b.putFloat(0x128, if (inBend) -0.6f else 0f)
            b.putFloat(0x130, if (inBend) (speed * speed / RADIUS).toFloat() else 0f)
            b.putFloat(0x134, 0f)
            b.putFloat(0x138, ((throttle - brake) * 6.0).toFloat())
        }
        if (size >= 344) {
            // The pedals as pressed: full throttle out of the bends, a little more brake than ABS lets through.
            b.put(0x13C, (if (throttle > 0.3) 255 else (throttle * 255).toInt()).toByte())
            b.put(0x13D, (brake * 0.9 * 255).toInt().toByte())
        }
        return b.array()
    }
}

/** Heartbeat byte to packet size and IV mask, as the app's Gt7PacketType has them. */
private fun layoutFor(heartbeat: Byte): Pair<Int, Int> = when (heartbeat.toInt().toChar()) {
    'B' -> 316 to 0xDEADBEEF.toInt()
    '~' -> 344 to 0x55FABB4F
    else -> 296 to 0xDEADBEAF.toInt()
}

/** Salsa20 with the game's key; the nonce is IV2 then IV1 (little-endian), and IV1 goes back at byte 64. */
fun encryptConsolePacket(plain: ByteArray, ivMask: Int, iv1: Int = Random.nextInt()): ByteArray {
    val key = "Simulator Interface Packet GT7 v".encodeToByteArray()
    val nonce = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(iv1 xor ivMask).putInt(iv1).array()
    val engine = Salsa20Engine()
    engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
    val out = ByteArray(plain.size)
    engine.processBytes(plain, 0, plain.size, out, 0)
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(64, iv1)
    return out
}

/** The console: listens on 127.0.0.1:[port] and streams while heartbeats keep coming. */
class ConsoleStandIn(private val port: Int = 33739, private val speed: Double = 1.0, val car: ConsoleCar = ConsoleCar()) {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    @Volatile private var running = true
    @Volatile private var target: InetSocketAddress? = null
    @Volatile private var heartbeat: Byte = 'A'.code.toByte()
    @Volatile private var lastHeartbeatMs = 0L
    private var packageId = 1

    fun start(): ConsoleStandIn {
        Thread({ listen() }, "console-heartbeats").apply { isDaemon = true }.start()
        Thread({ stream() }, "console-stream").apply { isDaemon = true }.start()
        return this
    }

    private fun listen() {
        val buf = ByteArray(64)
        socket.soTimeout = 500
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
            if (p.length < 1) continue
            heartbeat = buf[0]
            target = InetSocketAddress(p.address, p.port)
            lastHeartbeatMs = System.currentTimeMillis()
        }
    }

    private fun stream() {
        val dt = 1.0 / 60
        val periodNs = (dt / speed * 1e9).toLong()
        var next = System.nanoTime()
        while (running) {
            val to = target
            if (to != null && System.currentTimeMillis() - lastHeartbeatMs < 10_000) {
                car.step(dt)
                val (size, mask) = layoutFor(heartbeat)
                val data = encryptConsolePacket(car.packet(size, packageId++), mask)
                try { socket.send(DatagramPacket(data, data.size, to)) } catch (_: Exception) {}
            }
            next += periodNs
            val wait = next - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) else next = System.nanoTime()
        }
    }

    fun stop() {
        running = false
        socket.close()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 33739
    val speed = args.getOrNull(1)?.toDoubleOrNull() ?: 1.0
    println("Console stand-in on udp://127.0.0.1:$port (lap ${CONSOLE_LAP_LENGTH.toInt()} m, speed x$speed)")
    ConsoleStandIn(port, speed).start()
    while (true) Thread.sleep(60_000)
}
