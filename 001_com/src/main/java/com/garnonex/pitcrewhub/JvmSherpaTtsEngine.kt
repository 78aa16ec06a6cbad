/*
 * Synthesizes speech offline with a sherpa-onnx VITS model and plays it through Java Sound,
 * blocking the caller until playback ends. speak finds the voice pack, checks that it is
 * downloaded, then builds or reuses one cached OfflineTts engine. It renders the text to a
 * temporary WAV file and hands that file to playWavFile. The engine and the pack id it was built
 * for are shared object state, so switching packs releases the old engine first. Failures are
 * printed and returned as false rather than thrown.
 */
package com.garnonex.pitcrewhub

import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

object JvmSherpaTtsEngine {
    /**
     * Cached engine, rebuilt only when the requested pack differs from currentVoicePackId.
     */
    private var tts: OfflineTts? = null
    private var currentVoicePackId: String? = null

    fun speak(text: String, voicePackId: String): Boolean {
        return try {
            val pack = TtsModelDownloader.getVoicePacks().find { it.id == voicePackId } ?: return false
            val modelPath = File(getTtsModelDirectoryPath(), pack.subDir).absolutePath
            
            // Every pack except ljspeech is a Piper voice that uses espeak-ng data instead of a lexicon
            val isPiper = voicePackId != "en_US-ljspeech"
            // Piper voices get the shared espeak-ng data directory and an empty lexicon, while
            // ljspeech gets the reverse, so only one of the two paths is ever set.
            val dataDir = if (isPiper) File(getTtsModelDirectoryPath(), "espeak-ng-data").absolutePath else ""
            val lexicon = if (isPiper) "" else File(modelPath, pack.lexiconFileName).absolutePath

            if (!TtsModelDownloader.isModelDownloaded(pack)) {
                return false
            }

            // The old engine is released and nulled before the new one is built, so a failed build
            // leaves tts null and the next call tries again.
            if (tts == null || currentVoicePackId != voicePackId) {
                tts?.release()
                tts = null
                val vitsConfig = OfflineTtsVitsModelConfig.builder()
                    .setModel(File(modelPath, pack.modelFileName).absolutePath)
                    .setTokens(File(modelPath, pack.tokensFileName).absolutePath)
                    .setLexicon(lexicon)
                    .setDataDir(dataDir)
                    .setNoiseScale(0.667f)
                    .setNoiseScaleW(0.8f)
                    .setLengthScale(1.0f)
                    .build()

                val modelConfig = OfflineTtsModelConfig.builder()
                    .setVits(vitsConfig)
                    .setNumThreads(2)
                    .setDebug(false)
                    .build()

                val config = OfflineTtsConfig.builder()
                    .setModel(modelConfig)
                    .build()

                tts = OfflineTts(config)
                currentVoicePackId = voicePackId
            }

            val ttsInstance = tts ?: return false
            // Speaker id 0 at normal speed 1.0.
            val audio: GeneratedAudio = ttsInstance.generate(text, 0, 1.0f)
            
            val tempFile = File.createTempFile("tts_", ".wav")
            // This is only a fallback, because playWavFile deletes the file itself after playback
            // and also on error.
            tempFile.deleteOnExit()
            audio.save(tempFile.absolutePath)

            playWavFile(tempFile)
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    private fun playWavFile(file: File) {
        var openStream: AudioInputStream? = null
        var openClip: Clip? = null
        try {
            val audioInputStream = AudioSystem.getAudioInputStream(file)
            openStream = audioInputStream
            val clip = AudioSystem.getClip()
            openClip = clip
            clip.open(audioInputStream)
            clip.start()

            var startupWait = 0
            // Polls up to 20 times at 10 ms, about 200 ms, for the clip to start; without it the
            // next loop could see isRunning false before playback begins and return at once.
            while (!clip.isRunning && startupWait < 20) {
                Thread.sleep(10)
                startupWait++
            }

            while (clip.isRunning) {
                Thread.sleep(50)
            }

            clip.close()
            audioInputStream.close()
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            try { openClip?.close() } catch (ignored: Exception) {}
            try { openStream?.close() } catch (ignored: Exception) {}
            try { file.delete() } catch (ignored: Exception) {}
            // Rethrows after cleanup so that speak's handler reports false.
            throw e
        }
    }
}
