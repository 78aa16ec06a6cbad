/*
 * Synthesizes short 16-bit mono audio clips in memory: a two-tone radio-style chirp with a
 * decaying noise tail, and a plain sine beep with ramped edges. generateRadioBeepWav and
 * generateSineBeepWav each write a 44-byte RIFF/WAVE header followed by little-endian PCM samples
 * at a fixed 22050 Hz. generateRadioBeepPcm returns the same chirp as raw samples only, at a
 * caller-chosen rate. The chirp draws fresh random noise each time, so repeated calls return
 * different bytes.
 */
package com.garnonex.pitcrewhub.telemetry.engine

import kotlin.random.Random

/**
 * Holds no state; every method builds a new array on each call.
 */
object RadioBeepAsset {
    fun generateRadioBeepWav(): ByteArray {
        val sampleRate = 22050
        val durationMs = 180
        // At 22050 Hz and 180 ms this is 3969 samples, so pcmSize is 7938 bytes and the whole
        // array is 7982 bytes.
        val numSamples = sampleRate * durationMs / 1000
        val pcmSize = numSamples * 2
        val wavBytes = ByteArray(44 + pcmSize)
        
        // RIFF chunk header; its size field counts every byte past the first eight, hence 36 +
        // pcmSize (7974 here).
        wavBytes[0] = 'R'.code.toByte()
        wavBytes[1] = 'I'.code.toByte()
        wavBytes[2] = 'F'.code.toByte()
        wavBytes[3] = 'F'.code.toByte()
        
        val totalSize = 36 + pcmSize
        wavBytes[4] = (totalSize and 0xFF).toByte()
        wavBytes[5] = ((totalSize shr 8) and 0xFF).toByte()
        wavBytes[6] = ((totalSize shr 16) and 0xFF).toByte()
        wavBytes[7] = ((totalSize shr 24) and 0xFF).toByte()
        
        wavBytes[8] = 'W'.code.toByte()
        wavBytes[9] = 'A'.code.toByte()
        wavBytes[10] = 'V'.code.toByte()
        wavBytes[11] = 'E'.code.toByte()
        
        wavBytes[12] = 'f'.code.toByte()
        wavBytes[13] = 'm'.code.toByte()
        wavBytes[14] = 't'.code.toByte()
        wavBytes[15] = ' '.code.toByte()
        
        // The fmt chunk length is 16, followed by format tag 1 for uncompressed PCM, as the WAV
        // header layout requires.
        wavBytes[16] = 16
        wavBytes[17] = 0
        wavBytes[18] = 0
        wavBytes[19] = 0
        wavBytes[20] = 1
        wavBytes[21] = 0
        
        wavBytes[22] = 1
        wavBytes[23] = 0
        
        wavBytes[24] = (sampleRate and 0xFF).toByte()
        wavBytes[25] = ((sampleRate shr 8) and 0xFF).toByte()
        wavBytes[26] = ((sampleRate shr 16) and 0xFF).toByte()
        wavBytes[27] = ((sampleRate shr 24) and 0xFF).toByte()
        
        // Bytes per second for mono 16-bit audio: 22050 × 2 = 44100.
        val byteRate = sampleRate * 2
        wavBytes[28] = (byteRate and 0xFF).toByte()
        wavBytes[29] = ((byteRate shr 8) and 0xFF).toByte()
        wavBytes[30] = ((byteRate shr 16) and 0xFF).toByte()
        wavBytes[31] = ((byteRate shr 24) and 0xFF).toByte()
        
        // Block align of 2 bytes per frame, then 16 bits per sample; these must match the
        // two-bytes-per-sample writes below.
        wavBytes[32] = 2
        wavBytes[33] = 0
        wavBytes[34] = 16
        wavBytes[35] = 0
        
        wavBytes[36] = 'd'.code.toByte()
        wavBytes[37] = 'a'.code.toByte()
        wavBytes[38] = 't'.code.toByte()
        wavBytes[39] = 'a'.code.toByte()
        
        // The data chunk length equals the sample bytes that follow the 44-byte header.
        wavBytes[40] = (pcmSize and 0xFF).toByte()
        wavBytes[41] = ((pcmSize shr 8) and 0xFF).toByte()
        wavBytes[42] = ((pcmSize shr 16) and 0xFF).toByte()
        wavBytes[43] = ((pcmSize shr 24) and 0xFF).toByte()
        
        for (i in 0 until numSamples) {
            val t = i.toDouble() / sampleRate
            val ms = t * 1000.0
            
            // Three 60 ms segments are chosen by elapsed time: a 650 Hz tone, then a 550 Hz tone,
            // then fading noise; at 22050 Hz the switch to 550 Hz comes at about sample 1323.
            val sampleVal = if (ms < 60.0) {
                val freq = 650.0
                val localT = t
                // A tone peak of 0.75 plus noise of at most 0.05 keeps the sum within ±0.8 of full
                // scale.
                val tone = Math.sin(2.0 * Math.PI * freq * localT) * 0.75
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.05
                ((tone + noise) * 32767).toInt()
            } else if (ms < 120.0) {
                val freq = 550.0
                // Shifting time back by 60 ms starts the second tone at phase zero.
                val localT = t - 0.06
                val tone = Math.sin(2.0 * Math.PI * freq * localT) * 0.75
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.05
                ((tone + noise) * 32767).toInt()
            } else {
                val localTMs = ms - 120.0
                // The noise envelope falls with a 15 ms time constant and reaches exp(-4), about
                // 0.018, at the 180 ms end.
                val decay = Math.exp(-localTMs / 15.0)
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.35 * decay
                (noise * 32767).toInt()
            }
            
            // Clamps to the signed 16-bit range before the sample is split into bytes.
            val coercedSample = sampleVal.coerceIn(-32768, 32767)
            val offset = 44 + i * 2
            // Low byte first (little-endian); masking with 0xFF after the arithmetic shift gives
            // two's-complement bytes for negative samples.
            wavBytes[offset] = (coercedSample and 0xFF).toByte()
            wavBytes[offset + 1] = ((coercedSample shr 8) and 0xFF).toByte()
        }
        
        return wavBytes
    }
    
    /**
     * Builds the same chirp without a header, for callers that need raw 16-bit mono PCM at
     * sampleRate. Segment boundaries are in milliseconds, so the timing holds at any rate.
     */
    fun generateRadioBeepPcm(sampleRate: Int = 44100): ByteArray {
        val durationMs = 180
        // At the default 44100 Hz this is 7938 samples and 15876 bytes; a sampleRate of 0 gives an
        // empty array.
        val numSamples = sampleRate * durationMs / 1000
        val pcmSize = numSamples * 2
        val pcmBytes = ByteArray(pcmSize)
        
        for (i in 0 until numSamples) {
            val t = i.toDouble() / sampleRate
            val ms = t * 1000.0
            
            val sampleVal = if (ms < 60.0) {
                val freq = 650.0
                val localT = t
                val tone = Math.sin(2.0 * Math.PI * freq * localT) * 0.75
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.05
                ((tone + noise) * 32767).toInt()
            } else if (ms < 120.0) {
                val freq = 550.0
                val localT = t - 0.06
                val tone = Math.sin(2.0 * Math.PI * freq * localT) * 0.75
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.05
                ((tone + noise) * 32767).toInt()
            } else {
                val localTMs = ms - 120.0
                val decay = Math.exp(-localTMs / 15.0)
                val noise = (Random.nextDouble() * 2.0 - 1.0) * 0.35 * decay
                (noise * 32767).toInt()
            }
            
            val coercedSample = sampleVal.coerceIn(-32768, 32767)
            val offset = i * 2
            pcmBytes[offset] = (coercedSample and 0xFF).toByte()
            pcmBytes[offset + 1] = ((coercedSample shr 8) and 0xFF).toByte()
        }
        
        return pcmBytes
    }

    /**
     * Builds a pure sine beep with a linear fade-in and fade-out, so the amplitude has no hard
     * jumps at the edges. It uses the same header layout as generateRadioBeepWav.
     */
    fun generateSineBeepWav(frequencyHz: Int = 1600, durationMs: Int = 150): ByteArray {
        val sampleRate = 22050
        // The defaults give 22050 × 150 / 1000 = 3307 samples after integer division; a durationMs
        // of 0 yields a header-only 44-byte array.
        val numSamples = sampleRate * durationMs / 1000
        val pcmSize = numSamples * 2
        val wavBytes = ByteArray(44 + pcmSize)
        
        wavBytes[0] = 'R'.code.toByte()
        wavBytes[1] = 'I'.code.toByte()
        wavBytes[2] = 'F'.code.toByte()
        wavBytes[3] = 'F'.code.toByte()
        val totalSize = 36 + pcmSize
        wavBytes[4] = (totalSize and 0xFF).toByte()
        wavBytes[5] = ((totalSize shr 8) and 0xFF).toByte()
        wavBytes[6] = ((totalSize shr 16) and 0xFF).toByte()
        wavBytes[7] = ((totalSize shr 24) and 0xFF).toByte()
        wavBytes[8] = 'W'.code.toByte()
        wavBytes[9] = 'A'.code.toByte()
        wavBytes[10] = 'V'.code.toByte()
        wavBytes[11] = 'E'.code.toByte()
        wavBytes[12] = 'f'.code.toByte()
        wavBytes[13] = 'm'.code.toByte()
        wavBytes[14] = 't'.code.toByte()
        wavBytes[15] = ' '.code.toByte()
        wavBytes[16] = 16
        wavBytes[17] = 0
        wavBytes[18] = 0
        wavBytes[19] = 0
        wavBytes[20] = 1
        wavBytes[21] = 0
        wavBytes[22] = 1
        wavBytes[23] = 0
        wavBytes[24] = (sampleRate and 0xFF).toByte()
        wavBytes[25] = ((sampleRate shr 8) and 0xFF).toByte()
        wavBytes[26] = ((sampleRate shr 16) and 0xFF).toByte()
        wavBytes[27] = ((sampleRate shr 24) and 0xFF).toByte()
        val byteRate = sampleRate * 2
        wavBytes[28] = (byteRate and 0xFF).toByte()
        wavBytes[29] = ((byteRate shr 8) and 0xFF).toByte()
        wavBytes[30] = ((byteRate shr 16) and 0xFF).toByte()
        wavBytes[31] = ((byteRate shr 24) and 0xFF).toByte()
        wavBytes[32] = 2
        wavBytes[33] = 0
        wavBytes[34] = 16
        wavBytes[35] = 0
        wavBytes[36] = 'd'.code.toByte()
        wavBytes[37] = 'a'.code.toByte()
        wavBytes[38] = 't'.code.toByte()
        wavBytes[39] = 'a'.code.toByte()
        wavBytes[40] = (pcmSize and 0xFF).toByte()
        wavBytes[41] = ((pcmSize shr 8) and 0xFF).toByte()
        wavBytes[42] = ((pcmSize shr 16) and 0xFF).toByte()
        wavBytes[43] = ((pcmSize shr 24) and 0xFF).toByte()

        // Attack is 110 samples (5 ms) and release is 330 samples (15 ms), truncated from 110.25
        // and 330.75.
        val attackSamples = (sampleRate * 0.005).toInt()
        val releaseSamples = (sampleRate * 0.015).toInt()
        for (i in 0 until numSamples) {
            val t = i.toDouble() / sampleRate
            val angle = 2.0 * Math.PI * frequencyHz * t
            var amp = 0.85
            if (i < attackSamples) {
                amp *= i.toDouble() / attackSamples
            } else if (i > numSamples - releaseSamples) {
                amp *= (numSamples - i).toDouble() / releaseSamples
            }
            val sampleVal = (Math.sin(angle) * amp * 32767.0).toInt().coerceIn(-32768, 32767)
            val offset = 44 + i * 2
            wavBytes[offset] = (sampleVal and 0xFF).toByte()
            wavBytes[offset + 1] = ((sampleVal shr 8) and 0xFF).toByte()
        }
        return wavBytes
    }
}
