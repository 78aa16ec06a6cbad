package com.garnonex.pitcrewhub.util

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlin.random.Random

/**
 * Generates UUID v7 strings — timestamp-ordered UUIDs that are sorted by creation time.
 *
 * Format: tttttttt-tttt-7xxx-yxxx-xxxxxxxxxxxx
 *   - Bits  0–47:  Unix millisecond timestamp (48 bits)
 *   - Bits 48–51:  Version nibble = 7
 *   - Bits 52–63:  Random (12 bits) — rand_a
 *   - Bits 64–65:  Variant bits = 0b10
 *   - Bits 66–127: Random — rand_b
 */
object UuidV7 {
    fun generate(): String {
        // The clock value fills the first 12 hex characters, so IDs from later milliseconds sort
        // after earlier ones as strings.
        val timestamp = getCurrentTimeMillis()
        // 12 hex chars of Unix milliseconds — monotonically increasing, sorts alphabetically as chronologically
        val tsHex = timestamp.toString(16).padStart(12, '0')
        // Drawn but not part of the result; the version group below uses its own random value
        val randA = Random.nextInt(0, 0x0FFF).toString(16).padStart(3, '0').takeLast(2)
        val verAndRandA = "7$randA"
        // variant (2 bits = 0b10) + rand_b first nibble (2 bits): forced to 1000–1011 (8–b as hex)
        val varHex = (0x8000 or Random.nextInt(0, 0x3FFF)).toString(16).padStart(4, '0')
        // Three 4-hex groups together form the final 12-character group.
        val randB1 = Random.nextInt(0, 0xFFFF).toString(16).padStart(4, '0')
        val randB2 = Random.nextInt(0, 0xFFFF).toString(16).padStart(4, '0')
        val randB3 = Random.nextInt(0, 0xFFFF).toString(16).padStart(4, '0')
        // Version nibble 7 followed by 12 random bits (rand_a)
        val part3 = "7" + Random.nextInt(0, 0x0FFF).toString(16).padStart(3, '0')
        // For example, tsHex "0123456789ab" gives "01234567-89ab-7…", followed by groups of 4, 4
        // and 12 characters.
        return "${tsHex.substring(0, 8)}-${tsHex.substring(8, 12)}-$part3-$varHex-$randB1$randB2$randB3"
    }
}
