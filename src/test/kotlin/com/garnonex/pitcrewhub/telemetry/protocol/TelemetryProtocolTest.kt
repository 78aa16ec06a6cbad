/*
 * Checks the packet path without sockets: stubs.encryptConsolePacket encrypts ConsoleCar packets,
 * and Salsa20Decryptor.decryptAutoInPlace must name the packet type or return null. GTData.parse
 * then reads fields back, and GT7LapBinaryReader finds the packet stride of a lap file from its
 * magic. The decrypt helper works on a 4096-byte copy and writes the plaintext back into wire only
 * when the type is recognized.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import stubs.ConsoleCar
import stubs.encryptConsolePacket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TelemetryProtocolTest {
    private val key = "Simulator Interface Packet GT7 v".encodeToByteArray()

    private fun decrypt(wire: ByteArray): Gt7PacketType? {
        val buf = wire.copyOf(4096)
        // Three fresh scratch arrays are passed on each call. The ?.also copies back only
        // wire.size bytes, so on failure wire keeps its encrypted bytes.
        return Salsa20Decryptor.decryptAutoInPlace(buf, wire.size, key, IntArray(16), ByteArray(64), IntArray(16))
            ?.also { wire.indices.forEach { i -> wire[i] = buf[i] } }
    }

    @Test
    fun consolePacketIsDecryptedAndParsedForEachHeartbeatType() {
        val car = ConsoleCar()
        // 2000 steps of 1/60 s, about 33 s of driving, leave the car moving and on a lap, so speed
        // and lap are worth comparing.
        repeat(2000) { car.step(1.0 / 60) }
        for ((type, size) in listOf(Gt7PacketType.PACKET_A to 296, Gt7PacketType.PACKET_B to 316, Gt7PacketType.PACKET_TILDE to 344)) {
            // Each heartbeat type is encrypted with its own ivXorMask, and decrypt must tell the
            // type from that alone.
            val wire = encryptConsolePacket(car.packet(size, 77), type.ivXorMask)
            assertEquals(type, decrypt(wire))
            val data = GTData.parse(wire, 0, size)
            assertEquals(Gt7PacketType.MAGIC_G7S0, data.magic)
            // The car's speed is in m/s; times 3.6 it matches the parsed km/h value within 0.01.
            assertEquals(car.speed * 3.6, data.carSpeed.toDouble(), 0.01)
            assertEquals(car.lap.toShort(), data.currentLap)
            assertEquals(car.gear.toByte(), data.currentGear)
            assertEquals(77, data.packageId)
            assertTrue(data.inRace && !data.isPaused)
            // Only the 316- and 344-byte packets carry the wheel rotation.
            assertEquals(size == 296, data.wheelRotationRadians.isNaN())
        }
    }

    @Test
    fun wrongKeyOrShortPacketIsRejected() {
        val plain = ConsoleCar().packet(296, 1)
        val wire = encryptConsolePacket(plain, Gt7PacketType.PACKET_A.ivXorMask)
        val buf = wire.copyOf()
        val wrongKey = "Simulator Interface Packet GT7 x".encodeToByteArray()
        assertNull(Salsa20Decryptor.decryptAutoInPlace(buf, buf.size, wrongKey, IntArray(16), ByteArray(64), IntArray(16)))
        // A rejected packet is left as received.
        assertTrue(buf.contentEquals(wire))
        // A 200-byte packet is shorter than the smallest 296-byte type, so it is rejected even
        // with the right key.
        assertNull(Salsa20Decryptor.decryptAutoInPlace(wire.copyOf(200), 200, key, IntArray(16), ByteArray(64), IntArray(16)))
    }

    @Test
    fun lapFileStrideIsFoundFromTheMagic() {
        val car = ConsoleCar()
        // Packets are capped at 344 bytes. With stride 348 each slot ends in 4 zero bytes, so the
        // stride must be found from where the magic repeats, not from a packet size.
        for (stride in listOf(348, 344, 316, 296)) {
            val file = ByteArray(stride * 5)
            for (i in 0 until 5) {
                car.step(0.5)
                car.packet(minOf(stride, 344), i).copyInto(file, i * stride)
            }
            assertEquals(stride, GT7LapBinaryReader.resolvePacketStride(file))
            val packets = GT7LapBinaryReader.parsePackets(file)
            assertEquals(5, packets.size)
            // packageId is the loop index i, so the fifth packet carries 4.
            assertEquals(4, packets.last().packageId)
        }
        // Too short for one packet: no packets.
        assertEquals(0, GT7LapBinaryReader.parsePackets(ByteArray(100)).size)
    }
}
