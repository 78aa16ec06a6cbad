package com.garnonex.pitcrewhub.telemetry.protocol

import kotlin.math.sqrt

/**
 * Detects the GT7 datagram layout inside a binary lap buffer made of
 * concatenated datagrams, and reads packets and distance from it.
 *
 * Detection anchors on the magic marker at the start of every datagram
 * instead of guessing from size alone, because plain divisibility checks
 * can match more than one candidate stride.
 */
object GT7LapBinaryReader {
    // "0S7G" marker read as a little-endian int at the start of a datagram.
    private const val MAGIC = 1194808112

    /**
     * Order matters: every loop below returns the first stride that matches, so earlier entries
     * win ties.
     */
    private val CANDIDATE_STRIDES = intArrayOf(348, 344, 316, 296)

    /**
     * @return the datagram stride for [bytes], or [Gt7PacketType.PACKET_A]'s packet size
     *         when the size is smaller than one datagram or no stride fits.
     */
    fun resolvePacketStride(bytes: ByteArray): Int {
        val len = bytes.size
        if (len < Gt7PacketType.PACKET_A.packetSize) return Gt7PacketType.PACKET_A.packetSize

        // Exact single-datagram chunks give no size ambiguity.
        if (len in CANDIDATE_STRIDES) return len

        // Magic anchoring: probe a stride and confirm the following datagrams
        // (up to the fourth, when present) start with the marker too.
        if (readIntLe(bytes, 0) == MAGIC) {
            for (stride in CANDIDATE_STRIDES) {
                // Skips strides that do not tile the buffer exactly or leave no room to read the
                // second marker.
                if (len < stride + 4 || len % stride != 0) continue
                val secondMagic = readIntLe(bytes, stride) == MAGIC
                // A buffer holding only two datagrams has no third header, so this check passes by
                // default.
                val thirdOk = len < 2 * stride + 4 ||
                    readIntLe(bytes, 2 * stride) == MAGIC
                val fourthOk = len < 3 * stride + 4 ||
                    readIntLe(bytes, 3 * stride) == MAGIC
                if (secondMagic && thirdOk && fourthOk) {
                    return stride
                }
            }
            // Chunk not tiled evenly: accept the first stride whose second
            // datagram starts with the marker, in candidate order.
            for (stride in CANDIDATE_STRIDES) {
                if (len >= stride + 4 && readIntLe(bytes, stride) == MAGIC) {
                    // A chunk that ends before a third datagram header is accepted.
                    val nextOk = len < 2 * stride + 4 ||
                        readIntLe(bytes, 2 * stride) == MAGIC
                    if (nextOk) return stride
                }
            }
        }

        // No magic to anchor on: fall back to the first stride that divides the size.
        for (stride in CANDIDATE_STRIDES) {
            if (len % stride == 0) return stride
        }
        return Gt7PacketType.PACKET_A.packetSize
    }

    /**
     * @return [stride to packet count] for [bytes]; count is zero when none fit.
     */
    fun resolveStrideAndCount(bytes: ByteArray): Pair<Int, Int> {
        if (bytes.size < Gt7PacketType.PACKET_A.packetSize) {
            return Gt7PacketType.PACKET_A.packetSize to 0
        }
        val stride = resolvePacketStride(bytes)
        // Integer division drops a trailing partial datagram. For example, 700 bytes at stride 348
        // gives 2 packets, and the last 4 bytes are ignored.
        return stride to (bytes.size / stride)
    }

    fun parsePackets(bytes: ByteArray): List<GTData> {
        val (stride, count) = resolveStrideAndCount(bytes)
        if (count <= 0) return emptyList()

        return ArrayList<GTData>(count).also { out ->
            for (i in 0 until count) {
                out.add(GTData.parse(bytes, i * stride, stride))
            }
        }
    }

    fun parseFirstAndLastPacket(bytes: ByteArray): Pair<GTData, GTData>? {
        val (stride, count) = resolveStrideAndCount(bytes)
        if (count <= 0) return null
        val first = GTData.parse(bytes, 0, stride)
        val last = if (count > 1) {
            val off = (count - 1) * stride
            GTData.parse(bytes, off, stride)
        } else {
            // A single packet serves as both first and last, so both elements are the same
            // instance.
            first
        }
        return first to last
    }

    fun calculateTotalDistance(bytes: ByteArray): Float {
        val (stride, count) = resolveStrideAndCount(bytes)
        // With fewer than two samples there is no segment to measure, so the distance is zero.
        if (count <= 1) return 0f

        // Position floats sit at offsets 4, 8 and 12 of each datagram.
        var totalMeters = 0f
        // Seeded from the first datagram, so the loop measures each step from the previous sample.
        var lastX = readFloatLe(bytes, 4)
        var lastY = readFloatLe(bytes, 8)
        var lastZ = readFloatLe(bytes, 12)

        for (i in 1 until count) {
            val off = i * stride
            val currX = readFloatLe(bytes, off + 4)
            val currY = readFloatLe(bytes, off + 8)
            val currZ = readFloatLe(bytes, off + 12)

            val dx = currX - lastX
            val dy = currY - lastY
            val dz = currZ - lastZ
            // Straight-line distance between consecutive samples. For example, dx=3, dy=0 and dz=4
            // add 5.
            totalMeters += sqrt(dx * dx + dy * dy + dz * dz)

            lastX = currX
            lastY = currY
            lastZ = currZ
        }
        return totalMeters
    }
}
