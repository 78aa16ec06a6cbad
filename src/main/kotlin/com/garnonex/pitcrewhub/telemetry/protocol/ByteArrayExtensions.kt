package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * Byte array reading extensions for parsing telemetry packets.
 * All multi-byte reads use little-endian byte order.
 */

/**
 * Read a signed byte at the specified offset.
 *
 * @param offset Byte offset to read from
 * @return Byte value at offset
 */
fun ByteArray.readByte(offset: Int): Byte {
    return this[offset]
}

/**
 * Read a signed 16-bit integer (little-endian) at the specified offset.
 *
 * @param offset Byte offset to read from
 * @return Short value at offset
 * @throws IndexOutOfBoundsException if offset + 1 exceeds array bounds
 */
fun ByteArray.readShortLe(offset: Int): Short {
    // Masking with 0xFF stops sign extension: byte 0x80 would otherwise become -128 and fill the
    // upper bits with ones.
    val b0 = this[offset].toInt() and 0xFF
    val b1 = this[offset + 1].toInt() and 0xFF
    // toShort keeps only the low 16 bits, so bytes FF FF read as -1 rather than 65535.
    return ((b1 shl 8) or b0).toShort()
}

/**
 * Read a signed 32-bit integer (little-endian) at the specified offset.
 *
 * @param offset Byte offset to read from
 * @return Int value at offset
 * @throws IndexOutOfBoundsException if offset + 3 exceeds array bounds
 */
fun ByteArray.readIntLe(offset: Int): Int {
    val b0 = this[offset].toInt() and 0xFF
    val b1 = this[offset + 1].toInt() and 0xFF
    val b2 = this[offset + 2].toInt() and 0xFF
    val b3 = this[offset + 3].toInt() and 0xFF
    // b3 shifted by 24 lands in the sign bit, so bytes 00 00 00 80 give Int.MIN_VALUE with no
    // extra conversion.
    return (b3 shl 24) or (b2 shl 16) or (b1 shl 8) or b0
}

/**
 * Read an IEEE 754 float (32-bit, little-endian) at the specified offset.
 *
 * @param offset Byte offset to read from
 * @return Float value at offset
 * @throws IndexOutOfBoundsException if offset + 3 exceeds array bounds
 */
fun ByteArray.readFloatLe(offset: Int): Float {
    val bits = readIntLe(offset)
    // The bits are reinterpreted, not converted numerically.
    return Float.fromBits(bits)
}

fun ByteArray.writeIntLe(offset: Int, value: Int) {
    this[offset] = (value and 0xFF).toByte()
    this[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    this[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    this[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}

fun ByteArray.writeFloatLe(offset: Int, value: Float) {
    // Raw bits keep NaN payloads, so readFloatLe returns exactly the bits written.
    val bits = java.lang.Float.floatToRawIntBits(value)
    writeIntLe(offset, bits)
}

/** The same reads and writes called as plain functions, as GTData and Salsa20Decryptor call them. */
fun readByte(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt() and 0xFF

@JvmName("readShortLeOf")
fun readShortLe(bytes: ByteArray, offset: Int): Short = bytes.readShortLe(offset)

@JvmName("readIntLeOf")
fun readIntLe(bytes: ByteArray, offset: Int): Int = bytes.readIntLe(offset)

@JvmName("readFloatLeOf")
fun readFloatLe(bytes: ByteArray, offset: Int): Float = bytes.readFloatLe(offset)

@JvmName("writeIntLeOf")
fun writeIntLe(bytes: ByteArray, offset: Int, value: Int) = bytes.writeIntLe(offset, value)
