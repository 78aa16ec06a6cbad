package com.garnonex.pitcrewhub

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/**
 * JVM implementation of the Sherpa-ONNX TTS synthesizer.
 */
internal object JvmSherpaTtsEngine {
    /**
     * Cached engine, reused across calls and rebuilt only when the voice pack id changes. Access
     * is not synchronized.
     */
    private var tts: OfflineTts? = null
    private var currentVoicePackId: String? = null

    /**
     * Initializes the selected TTS model and speaks the text.
     */
    fun speak(text: String, voicePackId: String): Boolean {
        try {
            // 1. Resolve paths from configured ttsModelDirectoryPath
            val voicePack = TtsModelDownloader.voicePacks.find { it.id == voicePackId } ?: return false
            val packDir = File(getTtsModelDirectoryPath(), voicePack.subDir)
            
            // Every pack except en_US-ljspeech is a Piper voice that uses espeak-ng data instead of a lexicon
            val isPiper = voicePackId != "en_US-ljspeech"
            
            // Piper packs get the espeak-ng data directory and an empty lexicon. The
            // en_US-ljspeech pack gets the reverse, so only one of the two is ever set.
            val dataDir = if (isPiper) File(getTtsModelDirectoryPath(), "espeak-ng-data").absolutePath else ""
            val modelPath = File(packDir, voicePack.modelFileName).absolutePath
            val tokensPath = File(packDir, voicePack.tokensFileName).absolutePath
            val lexiconPath = if (isPiper) {
                ""
            } else {
                File(packDir, voicePack.lexiconFileName).absolutePath
            }

            // Make sure the model is downloaded before loading it
            if (!TtsModelDownloader.isModelDownloaded(voicePack)) {
                // A pack that isn't downloaded returns false before the cached engine is touched.
                return false
            }

            // 2. Load model if it hasn't been loaded yet or the voice pack changed
            if (tts == null || currentVoicePackId != voicePackId) {
                val vitsModelConfig = OfflineTtsVitsModelConfig.builder()
                    .setModel(modelPath)
                    .setTokens(tokensPath)
                    .setLexicon(lexiconPath)
                    .setDataDir(dataDir)
                    .setNoiseScale(0.667f)
                    .setNoiseScaleW(0.8f)
                    .setLengthScale(1.0f)
                    .build()

                val modelConfig = OfflineTtsModelConfig.builder()
                    .setVits(vitsModelConfig)
                    .setNumThreads(2)
                    .setDebug(false)
                    .build()

                val ttsConfig = OfflineTtsConfig.builder()
                    .setModel(modelConfig)
                    .build()

                // The previous engine is replaced here and is not released in this method.
                tts = OfflineTts(ttsConfig)
                // Recorded only after construction succeeds. If OfflineTts throws, the old engine
                // and id stay paired.
                currentVoicePackId = voicePackId
            }

            val currentTts = tts ?: return false

            // 3. Generate audio
            val audio = currentTts.generate(text, 0, 1.0f)
            
            // 4. Save generated audio to a temporary WAV file
            val tempFile = File.createTempFile("tts_", ".wav")
            // This is a fallback only, because playWavFile deletes the file in its finally block.
            tempFile.deleteOnExit()
            audio.save(tempFile.absolutePath)

            // 5. Play the generated WAV file
            playWavFile(tempFile)
            return true
        } catch (e: Throwable) {
            // Catches Throwable, so errors raised by the native library also end in false rather
            // than propagating.
            e.printStackTrace()
            return false
        }
    }

    private fun playWavFile(file: File) {
        var audioInputStream: AudioInputStream? = null
        var clip: Clip? = null
        try {
            audioInputStream = AudioSystem.getAudioInputStream(file)
            clip = AudioSystem.getClip()
            clip.open(audioInputStream)
            activeTtsClip = clip
            isVoiceSpeaking = true
            clip.start()

            // Wait for the clip to actually begin running so the loop doesn't break instantly
            // (clip.isRunning can be false right after start())
            var startWait = 0
            // The wait is capped at 20 × 10 ms, about 200 ms, and skipped while paused.
            while (!clip.isRunning && !isVoicePaused && startWait < 20) {
                Thread.sleep(10)
                startWait++
            }

            // Safety timeout so that we don't wait forever if playback never reports completion
            val clipLengthMs = clip.microsecondLength / 1000
            // For a 4.5 s clip the cap is 7.5 s. Time spent paused is added back to the start
            // time, so it does not count against the cap.
            val maxWaitTime = clipLengthMs + 3000 // length + 3 seconds safety buffer
            var playbackStartTime = System.currentTimeMillis()

            // Wait for playback to finish or be interrupted (supporting pause and stop)
            while (clip.microsecondPosition < clip.microsecondLength && 
                   (System.currentTimeMillis() - playbackStartTime) < maxWaitTime) {
                // While paused, the loop keeps polling instead of exiting, so playback can resume.
                if (isVoicePaused) {
                    val pauseStart = System.currentTimeMillis()
                    Thread.sleep(30)
                    playbackStartTime += System.currentTimeMillis() - pauseStart
                } else if (!clip.isRunning && clip.microsecondPosition >= clip.microsecondLength - 2000) {
                    // It stopped naturally!
                    break
                } else {
                    Thread.sleep(30)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Shared state is cleared even on error, so the speaking flag never stays set after
            // playback ends.
            activeTtsClip = null
            isVoiceSpeaking = false
            try {
                clip?.stop()
            } catch (e: Exception) {}
            try {
                clip?.close()
            } catch (e: Exception) {}
            try {
                audioInputStream?.close()
            } catch (e: Exception) {}
            try {
                file.delete()
            } catch (e: Exception) {}
        }
    }
}
