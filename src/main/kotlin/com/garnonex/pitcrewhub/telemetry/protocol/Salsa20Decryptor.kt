/*
 * Decrypts and re-encrypts telemetry datagrams with a 20-round Salsa20 keystream built from a
 * 32-byte key and two IV words. One IV word is the 32-bit value at offset 64, and the other is
 * that value XORed with a per-packet-type mask. decrypt allocates a new output array.
 * decryptInPlace, decryptAutoInPlace and encodePacketAForForwarding instead reuse caller-owned
 * state (16 ints), keystream (64 bytes) and scratch (16 ints) arrays, so concurrent callers need
 * their own. decryptAutoInPlace finds the packet type by trying masks until the decrypted buffer
 * starts with the magic value.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * Pure Kotlin Salsa20 implementation for GT7 telemetry decryption.
 * No external dependencies required.
 */
object Salsa20Decryptor {

    private const val ROUNDS = 20

    // Salsa20 constants (ASCII "expand 32-byte k")
    private val SIGMA = intArrayOf(
        0x61707865, 0x3320646e,
        0x79622d32, 0x6b206574
    )

    /**
     * Try-order for decryptAutoInPlace, largest minimum length first, the same order of checks as
     * primaryForByteLength.
     */
    private val ALL_PACKET_TYPES = arrayOf(
        Gt7PacketType.PACKET_TILDE,
        Gt7PacketType.PACKET_B,
        Gt7PacketType.PACKET_A
    )

    /**
     * Only distances 7, 9, 13 and 18 are passed here. The ushr brings the bits shifted out at the
     * top back in at the bottom, which gives a 32-bit rotation.
     */
    private fun rotateLeft(value: Int, distance: Int): Int {
        return (value shl distance) or (value ushr (32 - distance))
    }

    /**
     * Each step adds two words with Int wrap-around, rotates the sum and XORs it into a third
     * word. Later steps read words changed by earlier ones, so the step order must stay as it is.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[b] = x[b] xor rotateLeft(x[a] + x[d], 7)
        x[c] = x[c] xor rotateLeft(x[b] + x[a], 9)
        x[d] = x[d] xor rotateLeft(x[c] + x[b], 13)
        x[a] = x[a] xor rotateLeft(x[d] + x[c], 18)
    }

    private fun salsa20Block(state: IntArray, output: ByteArray, outOffset: Int) {
        // Rounds run on a copy because the unmixed input state is added back at the end.
        val y = state.copyOf()

        // Each pass does one column round and one diagonal round, so ten passes give the 20
        // rounds.
        for (i in 0 until ROUNDS step 2) {
            // Odd rounds (column rounds)
            quarterRound(y, 0, 4, 8, 12)
            quarterRound(y, 5, 9, 13, 1)
            quarterRound(y, 10, 14, 2, 6)
            quarterRound(y, 15, 3, 7, 11)
            // Even rounds (diagonal rounds)
            quarterRound(y, 0, 1, 2, 3)
            quarterRound(y, 5, 6, 7, 4)
            quarterRound(y, 10, 11, 8, 9)
            quarterRound(y, 15, 12, 13, 14)
        }

        // Feed-forward step: each mixed word is added to its input word and stored low byte first,
        // filling 64 bytes from outOffset.
        for (i in 0 until 16) {
            val sum = y[i] + state[i]
            val idx = outOffset + i * 4
            output[idx] = (sum and 0xFF).toByte()
            output[idx + 1] = ((sum ushr 8) and 0xFF).toByte()
            output[idx + 2] = ((sum ushr 16) and 0xFF).toByte()
            output[idx + 3] = ((sum ushr 24) and 0xFF).toByte()
        }
    }
    
    fun decrypt(
        data: ByteArray,
        key32: ByteArray,
        ivXorMask: Int = Gt7PacketType.PACKET_A.ivXorMask
    ): ByteArray {
        // Below 68 bytes there is no full IV word at offset 64, so an empty array is returned
        // rather than a partial result.
        if (data.size < 68) return ByteArray(0)

        // The IV is read from the input while it is still encrypted. The bytes at offset 64 are
        // then XORed with keystream like the rest of the buffer.
        val iv1 = readIntLe(data, 64)
        val iv2 = iv1 xor ivXorMask

        // Word layout: constants at 0, 5, 10 and 15; key words at 1-4 and 11-14; IV words at 6 and
        // 7; block counter at 8 (low half) and 9 (high half).
        val state = IntArray(16)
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

        val decrypted = ByteArray(data.size)
        val keystreamBlock = ByteArray(64)
        var offset = 0
        var counter = 0L

        while (offset < data.size) {
            // The 64-bit block counter starts at 0. Example: a 296-byte packet uses blocks 0 to 4,
            // and the last block covers 40 bytes.
            state[8] = (counter and 0xFFFFFFFFL).toInt()
            state[9] = (counter ushr 32).toInt()

            salsa20Block(state, keystreamBlock, 0)

            // The final block may be partial, and only its leading keystream bytes are used.
            val bytesToCopy = minOf(64, data.size - offset)
            for (i in 0 until bytesToCopy) {
                decrypted[offset + i] = (data[offset + i].toInt() xor keystreamBlock[i].toInt()).toByte()
            }

            offset += bytesToCopy
            counter++
        }

        return decrypted
    }

    /**
     * Like [salsa20Block], but reuses the caller's scratch array [y] instead of allocating a copy.
     */
    private fun salsa20BlockOptimized(
        state: IntArray,
        output: ByteArray,
        outOffset: Int,
        y: IntArray
    ) {
        // copyInto overwrites all 16 scratch words, so y may hold leftovers from an earlier call.
        state.copyInto(y)
        for (i in 0 until ROUNDS step 2) {
            // Odd rounds (column rounds)
            quarterRound(y, 0, 4, 8, 12)
            quarterRound(y, 5, 9, 13, 1)
            quarterRound(y, 10, 14, 2, 6)
            quarterRound(y, 15, 3, 7, 11)
            // Even rounds (diagonal rounds)
            quarterRound(y, 0, 1, 2, 3)
            quarterRound(y, 5, 6, 7, 4)
            quarterRound(y, 10, 11, 8, 9)
            quarterRound(y, 15, 12, 13, 14)
        }

        for (i in 0 until 16) {
            val sum = y[i] + state[i]
            val idx = outOffset + i * 4
            output[idx] = (sum and 0xFF).toByte()
            output[idx + 1] = ((sum ushr 8) and 0xFF).toByte()
            output[idx + 2] = ((sum ushr 16) and 0xFF).toByte()
            output[idx + 3] = ((sum ushr 24) and 0xFF).toByte()
        }
    }

    /**
     * Produces the same keystream as decrypt but XORs the first length bytes of data in place.
     * Because XOR undoes itself, a second call with the same key, mask and IV restores the input.
     * The default for explicitIv1 is evaluated before any byte changes; callers pass the raw IV
     * explicitly once the buffer may already be altered.
     */
    fun decryptInPlace(
        data: ByteArray,
        length: Int,
        key32: ByteArray,
        state: IntArray,
        keystream: ByteArray,
        y: IntArray,
        ivXorMask: Int = Gt7PacketType.PACKET_A.ivXorMask,
        explicitIv1: Int = if (length >= 68) readIntLe(data, 64) else 0
    ) {
        if (length < 68) return

        val iv1 = explicitIv1
        val iv2 = iv1 xor ivXorMask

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
        var counter = 0L

        while (offset < length) {
            state[8] = (counter and 0xFFFFFFFFL).toInt()
            state[9] = (counter ushr 32).toInt()

            // Execute the optimized block decryptor
            salsa20BlockOptimized(state, keystream, 0, y)

            val bytesToCopy = minOf(64, length - offset)
            for (i in 0 until bytesToCopy) {
                data[offset + i] = (data[offset + i].toInt() xor keystream[i].toInt()).toByte()
            }

            offset += bytesToCopy
            counter++
        }
    }

    /**
     * Tries to find the correct packet type settings by searching all available IV XOR masks and decrypting
     * and verifying if the decrypted packet starts with "G7S0" magic bytes (0x47375330).
     * Returns the packet type on success, or null if no combination matched.
     */
    fun decryptAutoInPlace(
        data: ByteArray,
        length: Int,
        key32: ByteArray,
        state: IntArray,
        keystream: ByteArray,
        y: IntArray,
        rawIv1: Int = if (length >= 68) readIntLe(data, 64) else 0
    ): Gt7PacketType? {
        // Lengths under 296 return null without touching data. Example: for length 320, PACKET_B
        // is tried first and the loop then tries only PACKET_A, since 320 is below PACKET_TILDE's
        // 344.
        val primary = Gt7PacketType.primaryForByteLength(length) ?: return null
        
        // 1. Try current/primary valid mode first
        decryptInPlace(data, length, key32, state, keystream, y, primary.ivXorMask, rawIv1)
        // On a match the data stays decrypted and the type is returned. Otherwise the second XOR
        // pass restores the ciphertext.
        if (readIntLe(data, 0) == Gt7PacketType.MAGIC_G7S0) return primary
        decryptInPlace(data, length, key32, state, keystream, y, primary.ivXorMask, rawIv1) // un-decrypt
        // Rewrites the received IV at offset 64 so the next attempt starts from it.
        writeIntLe(data, 64, rawIv1)
        
        // 2. Loop over all other packet types available for this size and test their mask
        for (candidate in ALL_PACKET_TYPES) {
            // Skips the mask already tried and any type whose minimum length this datagram does
            // not reach.
            if (candidate == primary || length < candidate.minAcceptedSize) continue
            
            decryptInPlace(data, length, key32, state, keystream, y, candidate.ivXorMask, rawIv1)
            if (readIntLe(data, 0) == Gt7PacketType.MAGIC_G7S0) return candidate
            decryptInPlace(data, length, key32, state, keystream, y, candidate.ivXorMask, rawIv1) // un-decrypt
            writeIntLe(data, 64, rawIv1)
        }
        
        // No mask produced the magic value, and data holds the received bytes again.
        return null
    }

    /**
     * Re-encrypts the first Packet A-sized chunk of a decrypted packet into [forwardBuffer]
     * as a Packet A datagram, restoring the raw IV at offset 64.
     */
    fun encodePacketAForForwarding(
        decryptedSource: ByteArray,
        forwardBuffer: ByteArray,
        rawIv1: Int,
        key32: ByteArray,
        state: IntArray,
        keystream: ByteArray,
        y: IntArray
    ) {
        // Only the first 296 bytes are copied, so both arrays must hold at least that many, and
        // longer packets are cut to that size.
        decryptedSource.copyInto(forwardBuffer, 0, 0, Gt7PacketType.PACKET_A.packetSize)
        // XORing with the Packet A keystream for the raw IV encrypts the chunk as a Packet A
        // datagram.
        decryptInPlace(
            forwardBuffer,
            Gt7PacketType.PACKET_A.packetSize,
            key32,
            state,
            keystream,
            y,
            Gt7PacketType.PACKET_A.ivXorMask,
            rawIv1
        )
        // The encryption pass changed the bytes at offset 64, and the receiver needs the raw IV
        // there to rebuild the keystream.
        writeIntLe(forwardBuffer, 64, rawIv1)
    }
}
