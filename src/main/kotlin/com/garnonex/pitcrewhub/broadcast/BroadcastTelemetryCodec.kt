/*
 * Turns one driver's telemetry sample and lap timing into a fixed 72-byte little-endian record for
 * broadcast. The single public method writes fields in a fixed order through a running offset,
 * using small helpers that split shorts, ints and float bits into bytes low byte first.
 */
package com.garnonex.pitcrewhub.broadcast

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Packs GTData into the broadcast BroadcastDriverFrame binary format (72 bytes).
 */
object BroadcastTelemetryCodec {

    const val DRIVER_FRAME_MAGIC = 0x5043 // "CP" in little-endian byte order = 20547
    const val DRIVER_FRAME_SIZE = 72

    /**
     * Pack a single driver's telemetry into a 72-byte BroadcastDriverFrame.
     */
    fun packDriverFrame(
        gtData: GTData,
        driverIndex: Int,
        driverName: String,
        sessionTimestampMs: Long,
        currentLapTimeMs: Long,
        bestLapTimeMs: Long,
        accumulatedDistanceMeters: Float
    ): ByteArray {
        // A fresh zeroed buffer per call, so skipped bytes such as the padding stay zero.
        val buf = ByteArray(DRIVER_FRAME_SIZE)
        var o = 0

        putShortLe(buf, o, DRIVER_FRAME_MAGIC); o += 2   // magic
        buf[o++] = 1                                       // version
        buf[o++] = driverIndex.toByte()                    // driverIndex

        // Only the low 32 bits of each Long are kept.
        putIntLe(buf, o, sessionTimestampMs.toInt()); o += 4   // sessionTimestampMs
        putIntLe(buf, o, currentLapTimeMs.toInt()); o += 4     // currentLapTimeMs
        putIntLe(buf, o, bestLapTimeMs.toInt()); o += 4        // bestLapTimeMs
        putFloatLe(buf, o, accumulatedDistanceMeters); o += 4  // accumulatedDistanceMeters

        putFloatLe(buf, o, gtData.positionX); o += 4           // positionX
        putFloatLe(buf, o, gtData.positionY); o += 4           // positionY
        putFloatLe(buf, o, gtData.positionZ); o += 4           // positionZ

        // carSpeed * 10 → ushort
        putShortLe(buf, o, (gtData.carSpeed * 10f).toInt().coerceIn(0, 65535)); o += 2
        putShortLe(buf, o, gtData.rpm.toInt().coerceIn(0, 65535)); o += 2

        // throttle/brake 0-255 (input is 0-100%)
        buf[o++] = (gtData.throttle * 2.55f).toInt().coerceIn(0, 255).toByte()
        buf[o++] = (gtData.brake * 2.55f).toInt().coerceIn(0, 255).toByte()
        // Gear and position are not clamped, so only their low 8 bits are written.
        buf[o++] = gtData.currentGear.toByte()
        buf[o++] = gtData.currentPosition.toByte()
        buf[o++] = gtData.tyreTempFL.toInt().coerceIn(0, 255).toByte()
        buf[o++] = gtData.tyreTempFR.toInt().coerceIn(0, 255).toByte()
        buf[o++] = gtData.tyreTempRL.toInt().coerceIn(0, 255).toByte()
        buf[o++] = gtData.tyreTempRR.toInt().coerceIn(0, 255).toByte()
        buf[o++] = 100.toByte()  // tyreWearFL placeholder
        buf[o++] = 100.toByte()  // tyreWearFR placeholder
        buf[o++] = 100.toByte()  // tyreWearRL placeholder
        buf[o++] = 100.toByte()  // tyreWearRR placeholder
        // With a capacity, fuel is sent as a percentage: 30 of 60 gives 50; without one, the raw
        // amount is clamped to 0..100.
        buf[o++] = if (gtData.fuelCapacity > 0) {
            (gtData.currentFuel / gtData.fuelCapacity * 100f).toInt().coerceIn(0, 100).toByte()
        } else {
            gtData.currentFuel.toInt().coerceIn(0, 100).toByte()
        }
        buf[o++] = gtData.currentLap.toByte()

        // flags (ushort LE): bit0 = inPit
        val inPitFlag = (gtData.flags and 0x40) != 0 || (gtData.flags and 0x01) == 0
        putShortLe(buf, o, if (inPitFlag) 1 else 0); o += 2

        // _pad (4 bytes, already zeroed)
        o += 4

        // driverName: 16 bytes UTF-8, null-padded
        val nameBytes = driverName.encodeToByteArray()
        // The name fills bytes 56 to 71: longer names are cut at 16 bytes, shorter ones are
        // zero-filled.
        for (i in 0 until 16) {
            buf[o++] = if (i < nameBytes.size) nameBytes[i] else 0
        }

        return buf
    }

    /**
     * Writes only the low 16 bits, so callers clamp values beforehand.
     */
    private fun putShortLe(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    }

    private fun putIntLe(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        dest[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        dest[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    /**
     * Stores the raw IEEE 754 bits of the float.
     */
    private fun putFloatLe(dest: ByteArray, offset: Int, value: Float) {
        putIntLe(dest, offset, value.toBits())
    }
}
