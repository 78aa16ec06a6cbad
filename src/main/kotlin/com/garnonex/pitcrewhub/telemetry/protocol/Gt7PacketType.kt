package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * GT7 UDP datagram variants, each with its own heartbeat byte, size and IV XOR mask.
 */
enum class Gt7PacketType(
    /** Heartbeat byte (ASCII) that selects this mode */
    val heartbeatByte: Byte,
    /** Full packet size on the wire (also the recording stride) */
    val packetSize: Int,
    /** Minimum UDP length accepted; equals [packetSize] except for [PACKET_TILDE] */
    val minAcceptedSize: Int,
    /** XOR mask applied to IV1 to derive IV2; different value per packet type */
    val ivXorMask: Int
) {
    PACKET_A(0x41.toByte(), 296, 296, 0xDEADBEAF.toInt()),
    PACKET_B(0x42.toByte(), 316, 316, 0xDEADBEEF.toInt()),
    /** Raw UDP length may be anywhere from 344 to 348, not a single fixed constant */
    PACKET_TILDE(0x7E.toByte(), 348, 344, 0x55FABB4F);

    companion object {
        /** Magic at start of decrypted buffer (little-endian), Salsa20 keystream self-check. */
        const val MAGIC_G7S0 = 0x47375330 // 'G','7','S','0'

        /** First variant in try-order when the UDP length is known before first decrypt. */
        fun primaryForByteLength(bytesRead: Int): Gt7PacketType? = when {
            // Thresholds overlap, so the largest is checked first. For example, 320 bytes selects
            // PACKET_B, 350 selects PACKET_TILDE, and anything under 296 gives null.
            bytesRead >= PACKET_TILDE.minAcceptedSize -> PACKET_TILDE
            bytesRead >= PACKET_B.minAcceptedSize -> PACKET_B
            bytesRead >= PACKET_A.minAcceptedSize -> PACKET_A
            else -> null
        }

        /**
         * Unlike primaryForByteLength, this never returns null. Any length below PACKET_B's
         * minimum, even one under 296, maps to PACKET_A's 296-byte stride.
         */
        fun recordingStrideForPacketLength(packetLength: Int): Int = when {
            packetLength >= PACKET_TILDE.minAcceptedSize -> PACKET_TILDE.packetSize
            packetLength >= PACKET_B.minAcceptedSize -> PACKET_B.packetSize
            else -> PACKET_A.packetSize
        }
    }
}
