/*
 * Reads little-endian numbers from a byte array at an offset, lowest byte first; the float reader
 * reinterprets the int reader's bits.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

internal fun ByteArray.readByte(offset: Int): Byte {
    return this[offset]
}

internal fun ByteArray.readShortLe(offset: Int): Short {
    // Masking with 0xff stops sign extension, so byte -1 becomes 255.
    val b0 = this[offset].toInt() and 0xff
    val b1 = this[offset + 1].toInt() and 0xff
    return (b1 shl 8 or b0).toShort()
}

internal fun ByteArray.readIntLe(offset: Int): Int {
    val b0 = this[offset].toInt() and 0xff
    val b1 = this[offset + 1].toInt() and 0xff
    val b2 = this[offset + 2].toInt() and 0xff
    val b3 = this[offset + 3].toInt() and 0xff
    return b3 shl 24 or (b2 shl 16) or (b1 shl 8) or b0
}

internal fun ByteArray.readFloatLe(offset: Int): Float {
    return Float.fromBits(readIntLe(offset))
}
