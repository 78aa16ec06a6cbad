/*
 * Decrypts telemetry packets with a Salsa20 keystream built from a 32-byte key and a nonce read
 * from the packet itself. Both decrypt and decryptInPlace fill the same 16-word state and generate
 * one 64-byte keystream block per counter value. Each block is xored over the next stretch of
 * data. decrypt allocates its buffers and returns a new array. decryptInPlace reuses
 * caller-supplied state, keystream and scratch arrays and overwrites the input.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

/**
 Salsa20 decryption of telemetry packets.
 The nonce is the little-endian int at byte 64 together with that value xor 0xDEADBEAF;
 the keystream is applied to the whole packet starting at byte 0.
 */
object Salsa20Decryptor {

    private const val ROUNDS = 20
    private val SIGMA = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)

    /**
     * Only distances 7, 9, 13 and 18 are passed, so the right shift by 32 - distance stays between
     * 1 and 31.
     */
    private fun rotateLeft(value: Int, distance: Int): Int = (value shl distance) or (value ushr (32 - distance))

    /**
     * Each step adds two words with Int wraparound, rotates the sum and xors it into a third word;
     * each line reads the word the previous line just wrote, so the order matters.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[b] = x[b] xor rotateLeft(x[a] + x[d], 7)
        x[c] = x[c] xor rotateLeft(x[b] + x[a], 9)
        x[d] = x[d] xor rotateLeft(x[c] + x[b], 13)
        x[a] = x[a] xor rotateLeft(x[d] + x[c], 18)
    }

    /**
     * Runs ten double rounds (four column steps, then four row steps) on a copy, then adds the
     * original state word by word.
     */
    private fun salsa20Block(state: IntArray, output: ByteArray, outOffset: Int) {
        val y = state.copyOf()
        for (i in 0 until ROUNDS step 2) {
            quarterRound(y, 0, 4, 8, 12)
            quarterRound(y, 5, 9, 13, 1)
            quarterRound(y, 10, 14, 2, 6)
            quarterRound(y, 15, 3, 7, 11)
            quarterRound(y, 0, 1, 2, 3)
            quarterRound(y, 5, 6, 7, 4)
            quarterRound(y, 10, 11, 8, 9)
            quarterRound(y, 15, 12, 13, 14)
        }
        // Each 32-bit sum is written as four little-endian bytes, filling 64 bytes from outOffset.
        for (i in 0 until 16) {
            val sum = y[i] + state[i]
            val idx = outOffset + i * 4
            output[idx] = (sum and 255).toByte()
            output[idx + 1] = ((sum ushr 8) and 255).toByte()
            output[idx + 2] = ((sum ushr 16) and 255).toByte()
            output[idx + 3] = ((sum ushr 24) and 255).toByte()
        }
    }

    fun decrypt(data: ByteArray, key32: ByteArray): ByteArray {
        // Packets shorter than 68 bytes lack a full nonce word at bytes 64 to 67 and yield an
        // empty array.
        if (data.size < 68) return ByteArray(0)

        val iv1 = readIntLe(data, 64)
        val iv2 = iv1 xor 0xDEADBEAF.toInt()

        val state = IntArray(16)
        state[0] = SIGMA[0]
        state[1] = readIntLe(key32, 0)
        state[2] = readIntLe(key32, 4)
        state[3] = readIntLe(key32, 8)
        state[4] = readIntLe(key32, 12)
        state[5] = SIGMA[1]
        // Words 6 and 7 hold the nonce; words 8 and 9 hold the 64-bit block counter, which is set
        // per block in the loop.
        state[6] = iv2
        state[7] = iv1
        state[8] = 0
        state[9] = 0
        state[10] = SIGMA[2]
        state[11] = readIntLe(key32, 16)
        state[12] = readIntLe(key32, 20)
        state[13] = readIntLe(key32, 24)
        state[14] = readIntLe(key32, 28)
        state[15] = SIGMA[3]

        val decrypted = ByteArray(data.size)
        val keystream = ByteArray(64)
        var offset = 0
        var blockCount = 0L
        while (offset < data.size) {
            // The low 32 bits go in word 8 and the high bits in word 9, so block 3 gives 3 and 0.
            state[8] = (blockCount and 0xFFFFFFFFL).toInt()
            state[9] = (blockCount ushr 32).toInt()
            salsa20Block(state, keystream, 0)
            // The last block may be partial: a 150-byte packet uses chunks of 64, 64 and 22, and
            // the unused keystream is discarded.
            val chunk = minOf(64, data.size - offset)
            for (i in 0 until chunk) decrypted[offset + i] = (data[offset + i].toInt() xor keystream[i].toInt()).toByte()
            offset += chunk
            blockCount++
        }
        return decrypted
    }

    /**
     * Same computation as salsa20Block, but copies into the caller's scratch array y instead of
     * allocating a copy for every block.
     */
    private fun salsa20BlockOptimized(state: IntArray, output: ByteArray, outOffset: Int, y: IntArray) {
        state.copyInto(y)
        for (i in 0 until ROUNDS step 2) {
            quarterRound(y, 0, 4, 8, 12)
            quarterRound(y, 5, 9, 13, 1)
            quarterRound(y, 10, 14, 2, 6)
            quarterRound(y, 15, 3, 7, 11)
            quarterRound(y, 0, 1, 2, 3)
            quarterRound(y, 5, 6, 7, 4)
            quarterRound(y, 10, 11, 8, 9)
            quarterRound(y, 15, 12, 13, 14)
        }
        for (i in 0 until 16) {
            val sum = y[i] + state[i]
            val idx = outOffset + i * 4
            output[idx] = (sum and 255).toByte()
            output[idx + 1] = ((sum ushr 8) and 255).toByte()
            output[idx + 2] = ((sum ushr 16) and 255).toByte()
            output[idx + 3] = ((sum ushr 24) and 255).toByte()
        }
    }

    /**
     * state and y need 16 entries, keystream at least 64 bytes and key32 at least 32 bytes; only
     * the first length bytes of data are decrypted, and shorter input is left untouched.
     */
    fun decryptInPlace(data: ByteArray, length: Int, key32: ByteArray, state: IntArray, keystream: ByteArray, y: IntArray) {
        if (length < 68) return
        val iv1 = readIntLe(data, 64)
        val iv2 = iv1 xor 0xDEADBEAF.toInt()
        state[0] = SIGMA[0]
        state[1] = readIntLe(key32, 0)
        state[2] = readIntLe(key32, 4)
        state[3] = readIntLe(key32, 8)
        state[4] = readIntLe(key32, 12)
        state[5] = SIGMA[1]
        state[6] = iv2
        state[7] = iv1
        state[8] = 0
        state[9] = 0
        state[10] = SIGMA[2]
        state[11] = readIntLe(key32, 16)
        state[12] = readIntLe(key32, 20)
        state[13] = readIntLe(key32, 24)
        state[14] = readIntLe(key32, 28)
        state[15] = SIGMA[3]

        var offset = 0
        var blockCount = 0L
        while (offset < length) {
            state[8] = (blockCount and 0xFFFFFFFFL).toInt()
            state[9] = (blockCount ushr 32).toInt()
            salsa20BlockOptimized(state, keystream, 0, y)
            val chunk = minOf(64, length - offset)
            for (i in 0 until chunk) data[offset + i] = (data[offset + i].toInt() xor keystream[i].toInt()).toByte()
            offset += chunk
            blockCount++
        }
    }
}
