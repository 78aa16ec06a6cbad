// Stand-in for sherpa-onnx's offline text-to-speech (not on Maven Central): the configuration builders and
// OfflineTts with the members JvmSherpaTtsEngine calls. The voice model is not run: speech is handed on to the
// machine's espeak-ng (Debian package espeak-ng), which writes the WAV. A model file that starts with
// "espeak-ng voice NAME" (as the stand-in server's voice packs do) picks espeak-ng's voice NAME.
package com.k2fsa.sherpa.onnx

class OfflineTtsVitsModelConfig(
    val model: String, val tokens: String, val lexicon: String, val dataDir: String,
    val noiseScale: Float, val noiseScaleW: Float, val lengthScale: Float
) {
    class Builder {
        private var model = ""; private var tokens = ""; private var lexicon = ""; private var dataDir = ""
        private var noiseScale = 0.667f; private var noiseScaleW = 0.8f; private var lengthScale = 1f
        fun setModel(v: String) = apply { model = v }
        fun setTokens(v: String) = apply { tokens = v }
        fun setLexicon(v: String) = apply { lexicon = v }
        fun setDataDir(v: String) = apply { dataDir = v }
        fun setNoiseScale(v: Float) = apply { noiseScale = v }
        fun setNoiseScaleW(v: Float) = apply { noiseScaleW = v }
        fun setLengthScale(v: Float) = apply { lengthScale = v }
        fun build() = OfflineTtsVitsModelConfig(model, tokens, lexicon, dataDir, noiseScale, noiseScaleW, lengthScale)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig?, val numThreads: Int, val debug: Boolean) {
    class Builder {
        private var vits: OfflineTtsVitsModelConfig? = null; private var numThreads = 1; private var debug = false
        fun setVits(v: OfflineTtsVitsModelConfig) = apply { vits = v }
        fun setNumThreads(v: Int) = apply { numThreads = v }
        fun setDebug(v: Boolean) = apply { debug = v }
        fun build() = OfflineTtsModelConfig(vits, numThreads, debug)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineTtsConfig(val model: OfflineTtsModelConfig?) {
    class Builder {
        private var model: OfflineTtsModelConfig? = null
        fun setModel(v: OfflineTtsModelConfig) = apply { model = v }
        fun build() = OfflineTtsConfig(model)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

/** WAV audio as espeak-ng wrote it. */
class GeneratedAudio(private val wav: ByteArray) {
    fun save(filename: String): Boolean = runCatching { java.io.File(filename).writeBytes(wav) }.isSuccess
}

class OfflineTts(val config: OfflineTtsConfig) {
    private val voice: String = config.model?.vits?.model?.let { path ->
        runCatching { java.io.File(path).useLines { it.firstOrNull() } }.getOrNull()
            ?.takeIf { it.startsWith("espeak-ng voice ") }?.removePrefix("espeak-ng voice ")?.trim()
    } ?: "en"

    /** Speaks [text] with espeak-ng at [speed] times its normal rate; [sid] (speaker id) is not used. */
    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        val wordsPerMinute = (175 * speed).toInt().toString()
        val process = ProcessBuilder("espeak-ng", "--stdout", "-v", voice, "-s", wordsPerMinute, text)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val wav = process.inputStream.readBytes()
        process.waitFor()
        // espeak-ng streams its WAV with open-ended sizes in the 44-byte header: write the real ones, as a saved
        // file has them (javax.sound stalls on the open-ended sizes).
        if (wav.size >= 44) {
            java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, wav.size - 8).putInt(40, wav.size - 44)
        }
        return GeneratedAudio(wav)
    }
}
