/*
 * Reads and writes little-endian values at a byte offset, with no bounds checks, so the offset
 * must leave room for 2 or 4 bytes. Floats reuse the int helpers through their raw bit pattern.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * Little-endian read and write helpers for byte arrays.
 */
fun ByteArray.readByte(offset: Int): Byte = this[offset]

fun ByteArray.readShortLe(offset: Int): Short {
    // Masking with 0xFF stops sign extension, so byte 0xFF becomes 255 rather than -1 before
    // shifting.
    val b0 = this[offset].toInt() and 0xFF
    val b1 = this[offset + 1].toInt() and 0xFF
    // Bytes 0x34 then 0x12 give 0x1234, the low byte coming first.
    return ((b1 shl 8) or b0).toShort()
}

fun ByteArray.readIntLe(offset: Int): Int {
    val b0 = this[offset].toInt() and 0xFF
    val b1 = this[offset + 1].toInt() and 0xFF
    val b2 = this[offset + 2].toInt() and 0xFF
    val b3 = this[offset + 3].toInt() and 0xFF
    return (b3 shl 24) or (b2 shl 16) or (b1 shl 8) or b0
}

fun ByteArray.readFloatLe(offset: Int): Float = Float.fromBits(readIntLe(offset))

fun ByteArray.writeIntLe(offset: Int, value: Int) {
    this[offset] = (value and 0xFF).toByte()
    this[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    this[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    this[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}

fun ByteArray.writeFloatLe(offset: Int, value: Float) {
    val bits = java.lang.Float.floatToRawIntBits(value)
    writeIntLe(offset, bits)
}
