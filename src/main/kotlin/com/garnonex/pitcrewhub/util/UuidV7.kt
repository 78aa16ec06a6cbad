package com.garnonex.pitcrewhub.util

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlin.random.Random

/**
 * Utility for generating UUID v7 (time-ordered UUIDs).
 *
 * UUID v7 format:
 * - 48 bits: Unix timestamp in milliseconds
 * - 4 bits: version (0b0111)
 * - 12 bits: random (rand_a)
 * - 2 bits: variant (0b10)
 * - 62 bits: random (rand_b)
 */
object UuidV7 {

    /**
     * Generate a new UUID v7.
     *
     * @return UUID string in standard format: "018f3a2b-4c5d-7e6f-8a9b-0c1d2e3f4a5b"
     */
    fun generate(): String {
        // The fixed-width, zero-padded lowercase hex timestamp leads the string, so IDs from later
        // milliseconds sort after earlier ones as plain strings.
        val timestamp = getCurrentTimeMillis()

        // Convert timestamp to hex (48 bits = 12 hex chars)
        val tsHex = timestamp.toString(16).padStart(12, '0')

        // Random components
        val randA = Random.nextInt(0, 0xFFF) // 12 bits
        val verAndRandA = "7" + randA.toString(16).padStart(3, '0').takeLast(2)

        // Variant is 0b10xx xxxx xxxx xxxx, so we need to form correctly
        val varVal = 0x8000 or Random.nextInt(0, 0x3FFF) // Set top 2 bits to 10

        // Each value is below 0xFFFF, so it is at most 4 hex chars and padding keeps part5 at
        // exactly 12.
        val randB1 = Random.nextInt(0, 0xFFFF) // 16 bits
        val randB2 = Random.nextInt(0, 0xFFFF) // 16 bits
        val randB3 = Random.nextInt(0, 0xFFFF) // 16 bits

        // Assemble UUID parts:
        // Part 1: timestamp (8 hex chars)
        val part1 = tsHex.substring(0, 8)

        // Part 2: timestamp (4 hex chars)
        val part2 = tsHex.substring(8, 12)

        // Part 3: version (0x7) + rand_a (3 hex chars)
        val part3 = "7" + Random.nextInt(0, 0xFFF).toString(16).padStart(3, '0')

        // Part 4: variant (0b10) + rand_b first 14 bits (4 hex chars)
        val part4 = varVal.toString(16).padStart(4, '0')

        // Part 5: remaining rand_b (12 hex chars)
        val part5 = randB1.toString(16).padStart(4, '0') +
                     randB2.toString(16).padStart(4, '0') +
                     randB3.toString(16).padStart(4, '0')

        // Parts are 8-4-4-4-12 hex chars. part4 always falls in 8000..bfff, so its first digit is
        // 8, 9, a or b.
        return "$part1-$part2-$part3-$part4-$part5"
    }
}
