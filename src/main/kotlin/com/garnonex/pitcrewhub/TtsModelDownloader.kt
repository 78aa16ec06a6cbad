/*
 * Lists the downloadable text-to-speech voice packs and fetches each pack's files into local
 * storage, publishing per-pack state as it goes. A caller checks a pack with isModelDownloaded,
 * starts it with downloadModel, and watches the two StateFlows, both keyed by pack id, to show a
 * running download. downloadModel runs on the IO dispatcher. It reads each URL fully into memory
 * through fetch and writes it with writeTtsModelFile. For every pack except the LJSpeech one, it
 * also unpacks a shared espeak-ng zip once. The downloading map also acts as a per-pack lock, so
 * different packs can download at the same time but one pack cannot start twice.
 */
package com.garnonex.pitcrewhub

import co.touchlab.kermit.Logger
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * A singleton, so both flows are shared by every caller in the process.
 */
object TtsModelDownloader {
    private val logger = Logger.withTag("TtsModelDownloader")

    /**
     * The ids here are compared as literal strings elsewhere in this object: only "en_US-ljspeech"
     * skips the espeak-ng data, so renaming that id makes it require the data.
     */
    val voicePacks = listOf(
        TtsVoicePack(
            id = "en_US-ljspeech",
            name = "US Engineer (VITS LJS)",
            description = "Standard American English female crew chief voice (approx. 18MB).",
            modelUrl = "https://models.example/vits-ljs/resolve/main/vits-ljs.onnx",
            lexiconUrl = "https://models.example/vits-ljs/resolve/main/lexicon.txt",
            tokensUrl = "https://models.example/vits-ljs/resolve/main/tokens.txt",
            modelFileName = "vits-ljs.onnx",
            lexiconFileName = "lexicon.txt",
            tokensFileName = "tokens.txt",
            subDir = "vits-ljs"
        ),
        TtsVoicePack(
            id = "en_GB-mara",
            name = "UK Engineer (Piper Mara)",
            description = "British English female voice by Mara Quill (approx. 15MB).",
            modelUrl = "https://models.example/vits-piper-en_GB-mara_quill-medium/resolve/main/en_GB-mara_quill-medium.onnx",
            lexiconUrl = "https://models.example/vits-ljs/resolve/main/lexicon.txt",
            tokensUrl = "https://models.example/vits-piper-en_GB-mara_quill-medium/resolve/main/tokens.txt",
            modelFileName = "en_GB-mara_quill-medium.onnx",
            lexiconFileName = "lexicon.txt",
            tokensFileName = "tokens.txt",
            subDir = "vits-piper-en_GB-mara"
        ),
        TtsVoicePack(
            id = "en_GB-alba",
            name = "Scottish Engineer (VITS Alba)",
            description = "Scottish English voice (approx. 15MB).",
            modelUrl = "https://models.example/vits-piper-en_GB-alba-medium/resolve/main/en_GB-alba-medium.onnx",
            lexiconUrl = "https://models.example/vits-ljs/resolve/main/lexicon.txt",
            tokensUrl = "https://models.example/vits-piper-en_GB-alba-medium/resolve/main/tokens.txt",
            modelFileName = "en_GB-alba-medium.onnx",
            lexiconFileName = "lexicon.txt",
            tokensFileName = "tokens.txt",
            subDir = "vits-piper-en_GB-alba"
        ),
        TtsVoicePack(
            id = "en_GB-northern",
            name = "Northern UK Engineer (Yorkshire)",
            description = "Distinct Northern English male crew chief voice (approx. 15MB).",
            modelUrl = "https://models.example/vits-piper-en_GB-northern_english_male-medium/resolve/main/en_GB-northern_english_male-medium.onnx",
            lexiconUrl = "https://models.example/vits-ljs/resolve/main/lexicon.txt",
            tokensUrl = "https://models.example/vits-piper-en_GB-northern_english_male-medium/resolve/main/tokens.txt",
            modelFileName = "en_GB-northern_english_male-medium.onnx",
            lexiconFileName = "lexicon.txt",
            tokensFileName = "tokens.txt",
            subDir = "vits-piper-en_GB-northern"
        ),
        TtsVoicePack(
            id = "en_US-glados",
            name = "Sci-Fi Crew Chief (GLaDOS)",
            description = "GLaDOS voice from Portal (approx. 15MB).",
            modelUrl = "https://models.example/vits-piper-en_US-glados/resolve/main/en_US-glados.onnx",
            lexiconUrl = "https://models.example/vits-ljs/resolve/main/lexicon.txt",
            tokensUrl = "https://models.example/vits-piper-en_US-glados/resolve/main/tokens.txt",
            modelFileName = "en_US-glados.onnx",
            lexiconFileName = "lexicon.txt",
            tokensFileName = "tokens.txt",
            subDir = "vits-piper-en_US-glados"
        )
    )

    // Tracks download progress per Model ID
    private val _downloadProgressFlow = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * Values run from 0 to 1. Entries are overwritten but never removed, so a finished or failed
     * pack keeps its last value.
     */
    val downloadProgressFlow: StateFlow<Map<String, Float>> = _downloadProgressFlow

    // Tracks active downloading state per Model ID
    private val _isDownloadingFlow = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * After a download ends, the pack's entry stays as false rather than being removed.
     */
    val isDownloadingFlow: StateFlow<Map<String, Boolean>> = _isDownloadingFlow

    /**
     * True only when all three files are present in the pack's subDir, plus the shared espeak-ng data
     * for the Piper packs. If any one is missing, as
     * after a partial download, the pack counts as not downloaded.
     */
    fun isModelDownloaded(pack: TtsVoicePack): Boolean {
        // The espeak check only tests that the directory exists, not what it contains.
        return isTtsModelFileExists(pack.subDir, pack.modelFileName) &&
               isTtsModelFileExists(pack.subDir, pack.lexiconFileName) &&
               isTtsModelFileExists(pack.subDir, pack.tokensFileName) &&
               (pack.id == "en_US-ljspeech" || java.io.File(getTtsModelDirectoryPath(), "espeak-ng-data").isDirectory)
    }

    /** The espeak-ng data that the Piper packs read, one zip for all packs. */
    private const val ESPEAK_NG_DATA_URL = "https://models.example/espeak-ng-data/resolve/main/espeak-ng-data.zip"

    /**
     * Downloads the pack's model, tokens and lexicon into its subDir, and the espeak-ng data once for the
     * Piper packs, publishing progress and the downloading flag under the pack id. Returns false when a
     * download of this pack is already running or any file fails; files already written stay.
     */
    suspend fun downloadModel(pack: TtsVoicePack): Boolean = withContext(Dispatchers.IO) {
        // getAndUpdate sets the flag and returns the previous map in one atomic step. If this pack
        // was already marked true, another call owns it, so this returns before the try and its
        // finally never clears that call's flag.
        if (_isDownloadingFlow.getAndUpdate { it + (pack.id to true) }[pack.id] == true) return@withContext false
        // Resets the progress to 0 so a 1 left over from an earlier run does not show.
        _downloadProgressFlow.update { it + (pack.id to 0f) }
        try {
            val files = listOf(pack.modelUrl to pack.modelFileName, pack.tokensUrl to pack.tokensFileName, pack.lexiconUrl to pack.lexiconFileName)
            val needsEspeakData = pack.id != "en_US-ljspeech" &&
                !java.io.File(getTtsModelDirectoryPath(), "espeak-ng-data").isDirectory
            // The step count is 3, or 4 when the espeak data is still missing. With 4 steps,
            // progress reads 0.25, 0.5 and 0.75 after the three files, then jumps to 1 at the end;
            // with 3 steps it reads about 0.33, 0.67 and 1.
            val steps = files.size + if (needsEspeakData) 1 else 0
            files.forEachIndexed { index, (url, fileName) ->
                writeTtsModelFile(pack.subDir, fileName, fetch(url))
                _downloadProgressFlow.update { it + (pack.id to (index + 1f) / steps) }
            }
            // The unzip has no progress of its own; the step it counted is filled only by the jump
            // to 1 below.
            if (needsEspeakData) unzipTtsData(fetch(ESPEAK_NG_DATA_URL))
            _downloadProgressFlow.update { it + (pack.id to 1f) }
            true
        } catch (e: Exception) {
            logger.e(e) { "Voice pack ${pack.id} download failed" }
            false
        } finally {
            // Clears the flag after success or failure so that a retry can start.
            _isDownloadingFlow.update { it + (pack.id to false) }
        }
    }

    /**
     * Loads the whole body into memory. Any status that is not a success throws, carrying the URL
     * and the status code, and downloadModel catches it.
     */
    private suspend fun fetch(url: String): ByteArray {
        val response = httpClient.get(url)
        if (!response.status.isSuccess()) throw IllegalStateException("$url: HTTP ${response.status.value}")
        return response.readRawBytes()
    }
}
