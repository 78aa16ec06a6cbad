package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.telemetry.engine.RadioBeepAsset
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import kotlin.math.log10
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the app's short sounds (beeps, radio click, shift and brake tones) through javax.sound.
 * The WAV data comes from RadioBeepAsset and is kept per sound; a machine without an audio line
 * plays nothing.
 */
object JvmGameAudioEngine {
    private val wavCache = mutableMapOf<String, ByteArray>()
    private val activeClips = mutableListOf<Clip>()
    private const val OUTPUT_DRAIN_MS = 500L

    private fun wavFor(type: SoundType): ByteArray = synchronized(wavCache) {
        wavCache.getOrPut(type.name) {
            when (type) {
                SoundType.RadioBeep -> RadioBeepAsset.generateRadioBeepWav()
                SoundType.Beep -> RadioBeepAsset.generateSineBeepWav(1000, 150)
                SoundType.Tac -> RadioBeepAsset.generateSineBeepWav(2000, 30)
                SoundType.Tadah -> RadioBeepAsset.generateSineBeepWav(880, 400)
            }
        }
    }

    fun playCachedSound(type: SoundType) = play(wavFor(type), 1f)

    fun playCachedShiftBeep(frequencyHz: Int, durationMs: Int, volume: Float) {
        val wav = synchronized(wavCache) {
            wavCache.getOrPut("shift_${frequencyHz}_$durationMs") { RadioBeepAsset.generateSineBeepWav(frequencyHz, durationMs) }
        }
        play(wav, volume)
    }

    fun playSynthesizedBeep(frequencyHz: Int, durationMs: Int, volume: Float) =
        play(RadioBeepAsset.generateSineBeepWav(frequencyHz, durationMs), volume)

    /** Stops every beep and sound still playing; speech is not touched. */
    fun cancelNonVoice() {
        val clips = synchronized(activeClips) { activeClips.toList().also { activeClips.clear() } }
        clips.forEach { runCatching { it.stop(); it.close() } }
    }

    private fun play(wav: ByteArray, volume: Float) {
        try {
            val clip = AudioSystem.getClip()
            clip.open(AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)))
            if (volume < 1f && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                val gain = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                gain.value = (20f * log10(volume.coerceAtLeast(0.0001f))).coerceIn(gain.minimum, gain.maximum)
            }
            clip.addLineListener { event ->
                if (event.type == javax.sound.sampled.LineEvent.Type.STOP) {
                    synchronized(activeClips) { activeClips.remove(clip) }
                    // A sound server still holds the clip's last frames when STOP comes: closing at once
                    // would cut them, so the clip closes once they have played.
                    audioCoroutineScope.launch {
                        delay(OUTPUT_DRAIN_MS)
                        clip.close()
                    }
                }
            }
            synchronized(activeClips) { activeClips.add(clip) }
            clip.start()
        } catch (e: Exception) {
            // No audio device: the sound is skipped.
        }
    }
}
