/*
 * Supplies the desktop JVM side of the platform hooks: clock and date formatting, telemetry files
 * under the user's home folder, text-to-speech playback, capture of track poses, speech model
 * files, and native file pickers. Speech state lives in the volatile top-level fields, so any
 * caller thread sees the latest clip, process and flags. speakTextLocal sets these fields, the
 * pause and resume functions act on them, and stopVoicePlayback clears them. Each speech job is
 * wrapped in incrementAudioOutput and decrementAudioOutput, and that shared counter decides when
 * voice listening pauses and resumes. Mobile-only hooks such as picture-in-picture, orientation
 * and screen wake do nothing here or return false.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.net.URI
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.Clip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the clip carrying synthesized speech; this file only ever clears it, while pause, resume
 * and stop act on whatever clip it holds at the time.
 */
@Volatile
internal var activeTtsClip: Clip? = null

/**
 * The OS speech process started by speakTextLocal; pause and resume signal its pid, and a job
 * clears it only while it still points at that job's own process.
 */
@Volatile
private var activeSayProcess: Process? = null

/**
 * Coroutine for the current speech request; each speakTextLocal call replaces it and
 * stopVoicePlayback cancels it.
 */
@Volatile
private var activeSpeechJob: Job? = null

/**
 * Private and never reassigned in this file, so getDefaultSonyAuthTab always returns 0.
 */
private var defaultSonyAuthTab = 0

/**
 * Count of audio outputs in progress; the increment and decrement run on different coroutine
 * threads, so the counter is atomic.
 */
private val activeAudioCount = AtomicInteger(0)

/**
 * Set when the counter drops to zero; isAudioOutputActive treats the next 500 ms as still active,
 * and the initial 0 makes startup read as long finished.
 */
@Volatile
private var lastAudioFinishedTime = 0L

@Composable
fun openUrl(url: String) {
    // Opens the URL in the system default browser; URI.create throws IllegalArgumentException on a
    // malformed string, and nothing here catches it.
    Desktop.getDesktop().browse(URI.create(url))
}

@Composable
fun BindSystemBarsVisibility(visible: Boolean) {
}

@Composable
fun KeepScreenOn(enabled: Boolean) {
}

fun getCurrentTimeHHmm(): String {
    // The sequence yields exactly one ZonedDateTime in DesktopTimeSettings.originalZoneId, so the
    // result is the current 24-hour time in that zone, e.g. 14:05.
    return generateSequence {
        ZonedDateTime.now(DesktopTimeSettings.originalZoneId)
    }.take(1)
    .first()
    .format(DateTimeFormatter.ofPattern("HH:mm"))
}

fun getCurrentTimeMillis(): Long = System.currentTimeMillis()

/**
 * An unparseable string yields the current time, so callers cannot tell bad input from now; the
 * OrNull variant exposes the failure.
 */
fun parseIsoDateTimeToEpochMillis(isoString: String): Long =
    parseIsoDateTimeToEpochMillisOrNull(isoString) ?: System.currentTimeMillis()

fun parseIsoDateTimeToEpochMillisOrNull(isoString: String): Long? {
    val trimmed = isoString.trim()
    if (trimmed.isBlank()) return null
    return try {
        // Accept "yyyy-MM-dd HH:mm:ss" and zone-less ISO strings by treating them as UTC
        val normalized = if (!trimmed.contains("T") && trimmed.contains(" ")) {
            // A space-separated value with no T, shaped yyyy-MM-dd HH:mm:ss, becomes
            // yyyy-MM-ddTHH:mm:ssZ.
            trimmed.replace(" ", "T") + (if (!trimmed.endsWith("Z")) "Z" else "")
        } else if (!trimmed.endsWith("Z") && trimmed.contains("T") && !Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(trimmed)) {
            // A T-form string that ends in neither Z nor a +hh:mm or -hh:mm offset gets Z
            // appended; one that already ends in an offset is passed through unchanged.
            trimmed + "Z"
        } else {
            trimmed
        }
        // OffsetDateTime.parse needs an offset, which the branches supply; anything that still
        // fails lands in the numeric fallback, where 1000 becomes 1000000 ms, 20000000000 stays as
        // given, and non-numeric text returns null.
        java.time.OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
    } catch (e: Exception) {
        // Numeric fallback: values up to 10^10 are taken as seconds, larger ones as milliseconds
        trimmed.toLongOrNull()?.let { num -> if (num > 10000000000L) num else num * 1000L }
    }
}

fun getCurrentYearMonth(): Pair<Int, Int> {
    val calendar = Calendar.getInstance()
    // Calendar months are zero-based, hence + 1; the pair is the year and month 1..12 in the JVM
    // default zone.
    return Pair(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
}

fun getFormattedDateString(timeMillis: Long): String {
    // SimpleDateFormat is not thread-safe, so each call builds its own; the US locale keeps the
    // digits ASCII, and the time zone is the JVM default.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return dateFormat.format(Date(timeMillis))
}

fun getFormattedDateTimeString(timeMillis: Long): String {
    // Unlike getFormattedDateString, this uses the default locale, so the digit characters can
    // follow the user's locale; HH is the 24-hour clock.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return dateFormat.format(java.util.Date(timeMillis))
}

fun playSoundLocal(type: SoundType) {
    JvmGameAudioEngine.playCachedSound(type)
}

fun playShiftBeepToneLocal(frequencyHz: Int, durationMs: Int, volume: Float) {
    // A volume of zero or below returns before reaching the audio engine.
    if (volume <= 0f) return
    JvmGameAudioEngine.playCachedShiftBeep(frequencyHz, durationMs, volume)
}

fun playBrakeBeepToneLocal(volume: Float) {
    if (volume <= 0f) return
    // The tone is fixed at 1600 Hz for 150 ms, and only the volume varies.
    JvmGameAudioEngine.playSynthesizedBeep(1600, 150, volume)
}

fun cancelNonVoiceSounds() {
    JvmGameAudioEngine.cancelNonVoice()
}

private fun getTelemetryDirectory(): java.io.File {
    val userHome = System.getProperty("user.home")
    // Resolves to ~/.pitcrewhub/telemetry; the mkdirs result is ignored, so a missing folder only
    // shows up in later file operations.
    val telemetryDir = java.io.File(userHome, ".pitcrewhub/telemetry")
    if (!telemetryDir.exists()) {
        telemetryDir.mkdirs()
    }
    return telemetryDir
}

fun getStorageStats(): StorageStats {
    val telemetryDir = getTelemetryDirectory()
    var totalUsed = 0L
    if (telemetryDir.exists() && telemetryDir.isDirectory) {
        // Only regular files directly in the folder are summed, not subfolders; listFiles returns
        // null on an I/O error, which leaves the total at 0.
        telemetryDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                totalUsed += file.length()
            }
        }
    }
    // The free and total space are those of the volume holding the telemetry folder, not of the
    // folder itself.
    val freeSpace = telemetryDir.freeSpace
    val totalSpace = telemetryDir.totalSpace
    return StorageStats(
        totalUsed,
        freeSpace,
        totalSpace,
        telemetryDir.absolutePath
    )
}

fun saveTelemetryData(fileName: String, data: ByteArray): String {
    val telemetryDir = getTelemetryDirectory()
    val file = java.io.File(telemetryDir, fileName)
    // Replaces any existing file of that name inside the telemetry folder.
    file.writeBytes(data)
    return file.absolutePath
}

fun appendTelemetryData(fileName: String, data: ByteArray): String {
    val telemetryDir = getTelemetryDirectory()
    val file = java.io.File(telemetryDir, fileName)
    // Creates the file if it is absent; the track-mapping functions rely on this to grow a log
    // with one JSON object per line.
    file.appendBytes(data)
    return file.absolutePath
}

fun readTelemetryData(filePath: String): ByteArray? {
    // 1. Check if the provided path is absolute
    val file = if (java.io.File(filePath).isAbsolute) {
        java.io.File(filePath)
    } else {
        // 2. Simply prepend known application telemetry base directory
        java.io.File(getTelemetryDirectory(), filePath)
    }
    // A missing path or a directory gives null, but a read error on an existing file still throws.
    return if (file.exists() && file.isFile) file.readBytes() else null
}

fun deleteTelemetryFile(filePath: String): Boolean {
    // The path is used as given, so a relative path resolves against the working directory, unlike
    // readTelemetryData; the absolute paths from listTelemetryFiles work directly.
    val file = java.io.File(filePath)
    return if (file.exists()) file.delete() else false
}

fun deleteAllTelemetryFiles(): Boolean {
    val dir = getTelemetryDirectory()
    if (dir.exists() && dir.isDirectory) {
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name != "captured_track_mappings.json") {
                file.delete()
            }
        }
    }
    return true
}

fun listTelemetryFiles(): List<String> {
    val dir = getTelemetryDirectory()
    if (dir.exists() && dir.isDirectory) {
        // Only lap_*.dat files are listed, as absolute paths, which is the same form
        // pruneTelemetryDirectory compares against.
        return dir.listFiles()?.filter { it.isFile && it.name.startsWith("lap_") && it.name.endsWith(".dat") }?.map { it.absolutePath } ?: emptyList()
    }
    return emptyList()
}

fun pruneTelemetryDirectory(keepFilePaths: Set<String>) {
    val dir = getTelemetryDirectory()
    if (dir.exists() && dir.isDirectory) {
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name != "captured_track_mappings.json") {
                // Matching uses the exact absolute path string, so a keep entry written relatively
                // or in another form does not match, and that file is deleted.
                if (!keepFilePaths.contains(file.absolutePath)) {
                    file.delete()
                }
            }
        }
    }
}


@Volatile
var isVoicePaused = false

@Volatile
var isVoiceSpeaking = false

fun isVoicePlaying(): Boolean {
    if (isVoiceSpeaking) return true
    // A paused clip or process counts as playing: pausing stops the clip, so isRunning alone would
    // read false.
    if (activeTtsClip != null && (activeTtsClip?.isRunning == true || isVoicePaused)) return true
    if (activeSayProcess != null && (activeSayProcess?.isAlive == true || isVoicePaused)) return true
    return false
}

fun pauseVoicePlayback() {
    // The flag is set before the clip stops, so isVoicePlaying keeps reporting true during the
    // pause.
    isVoicePaused = true
    try {
        // Clip.stop keeps the frame position, so start in resumeVoicePlayback continues from the
        // same point.
        activeTtsClip?.let { if (it.isRunning) it.stop() }
    } catch (e: Exception) {}
    
    try {
        val p = activeSayProcess
        if (p != null && p.isAlive) {
            val os = System.getProperty("os.name").lowercase()
            // SIGSTOP is sent to the process only on macOS and Linux; on other systems the process
            // is not signalled and only the flag changes.
            if (os.contains("mac") || os.contains("linux")) {
                Runtime.getRuntime().exec(arrayOf("kill", "-STOP", p.pid().toString()))
            }
        }
    } catch (e: Exception) {}
}

fun resumeVoicePlayback() {
    // Returns unless a pause is pending, so a stray resume never restarts a clip.
    if (!isVoicePaused) return
    isVoicePaused = false
    try {
        activeTtsClip?.let { it.start() }
    } catch (e: Exception) {}

    try {
        val p = activeSayProcess
        if (p != null && p.isAlive) {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("mac") || os.contains("linux")) {
                // SIGCONT wakes the process that pauseVoicePlayback stopped.
                Runtime.getRuntime().exec(arrayOf("kill", "-CONT", p.pid().toString()))
            }
        }
    } catch (e: Exception) {}
}

/** Stops the speech that is playing or paused, and the job that runs it. */
fun stopVoicePlayback() {
    // Cancelling alone does not wake a job blocked in waitFor; killing the process below makes
    // waitFor return, so the job's finally block runs and balances the audio counter.
    activeSpeechJob?.cancel()
    activeSpeechJob = null
    try {
        activeSayProcess?.destroyForcibly()
    } catch (e: Exception) {}
    activeSayProcess = null
    try {
        activeTtsClip?.let { clip ->
            clip.stop()
            clip.close()
        }
    } catch (e: Exception) {}
    activeTtsClip = null
    // The flags reset at once, so isVoicePlaying reads false even before the cancelled job's
    // finally block has run.
    isVoicePaused = false
    isVoiceSpeaking = false
}

fun speakTextLocal(text: String) {
    // The old job is detached before it is cancelled, so activeSpeechJob never refers to a
    // cancelled job while the new request is set up.
    val previousJob = activeSpeechJob
    activeSpeechJob = null
    previousJob?.cancel()
    try {
        activeSayProcess?.destroyForcibly()
    } catch (e: Exception) {}
    activeSayProcess = null
    try {
        activeTtsClip?.let { clip ->
            if (clip.isOpen) {
                clip.stop()
                clip.close()
            }
        }
        activeTtsClip = null
    } catch (e: Exception) {}
    
    isVoicePaused = false
    isVoiceSpeaking = false
    
    // Runs on the IO dispatcher because waitFor blocks a thread; the fresh scope belongs to no
    // caller, so only activeSpeechJob can cancel it.
    activeSpeechJob = CoroutineScope(Dispatchers.IO).launch {
        // Counted before any sound plays, so listening stays paused for the whole utterance; the
        // finally block balances the count on every path, including the early Sherpa return.
        incrementAudioOutput()
        var p: Process? = null
        try {
            val engine = SettingsManager.getCrewChiefVoiceEngine()
            val voicePack = SettingsManager.getCrewChiefVoicePack()
            
            if (engine == "SHERPA") {
                // Sherpa is tried only when it is the chosen engine; a false result falls through
                // to the OS speech command.
                val success = JvmSherpaTtsEngine.speak(text, voicePack)
                if (success) return@launch
            }
            
            // The OS name selects the command: say on macOS, the System.Speech synthesizer through
            // PowerShell on Windows, and espeak otherwise. Output is discarded so pipes nobody
            // reads cannot fill up and stall the process.
            val os = System.getProperty("os.name").lowercase()
            val builder = when {
                os.contains("mac") -> {
                    ProcessBuilder("say", text)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                }
                os.contains("win") -> {
                    // Apostrophes, curly forms included, are doubled because the text sits inside
                    // a single-quoted PowerShell string, where two quotes stand for one; it's
                    // becomes it''s.
                    val escapedText = text.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
                    ProcessBuilder("powershell", "-Command", "Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('$escapedText')")
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                }
                else -> {
                    ProcessBuilder("espeak", text)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                }
            }
            p = builder.start()
            // The process is published before isVoiceSpeaking is set, so pause and resume can
            // signal it.
            activeSayProcess = p
            isVoiceSpeaking = true
            
            // Timeout grows with the text length, at least 30 seconds
            val maxWaitSeconds = maxOf(30L, (text.length * 80L) / 1000L + 5L)
            val finished = p.waitFor(maxWaitSeconds, TimeUnit.SECONDS)
            if (!finished) {
                p.destroyForcibly()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled rather than printing a
            // stack trace.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                p?.destroyForcibly()
            } catch (e: Exception) {}
            // Cleared only if no newer request has replaced the process meanwhile.
            if (activeSayProcess == p) {
                activeSayProcess = null
            }
            isVoiceSpeaking = false
            decrementAudioOutput()
        }
    }
}

/**
 * Looks for the tracks JSON at three fixed checkout paths and, if it exists, runs the merge script
 * with the pitstop pose as one JSON argument; exit code 0 means the repo file was updated.
 * Otherwise, or on any exception, the same fields are appended as one line to
 * captured_track_mappings.json.
 */
fun saveTrackPitstopMapping(
    trackId: String,
    pitstopX: Float,
    pitstopY: Float,
    pitstopZ: Float,
    pitstopPitch: Float,
    pitstopYaw: Float,
    pitstopRoll: Float,
    flags: Int,
    timeOnTrack: Int
): String {
    // 1. Try to update the git repo file automatically via the python script!
    val candidates = listOf(
        java.io.File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    val repoFile = candidates.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            // Five parentFile steps climb from the JSON through files, composeResources,
            // commonMain and src to composeApp, so the script is looked for in composeApp/scripts.
            val clientDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = java.io.File(clientDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                // Floats are written with Kotlin toString, so pitstopX 12.5 and flags 3 appear as
                // "pitstop_x": 12.5 and "flags": 3.
                val mappingJson = """{"id": "$trackId", "pitstop_x": $pitstopX, "pitstop_y": $pitstopY, "pitstop_z": $pitstopZ, "pitstop_pitch": $pitstopPitch, "pitstop_yaw": $pitstopYaw, "pitstop_roll": $pitstopRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                // The script file is started directly, so it must be executable by the OS; only
                // its exit code is checked and its output is not read.
                val proc = ProcessBuilder(pyScript.absolutePath, mappingJson).start()
                if (proc.waitFor() == 0) return "Updated git repo: gt7_tracks.json!"
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback: append to local record in telemetry dir
    val jsonLine = "{\"id\": \"$trackId\", \"pitstop_x\": $pitstopX, \"pitstop_y\": $pitstopY, \"pitstop_z\": $pitstopZ, \"pitstop_pitch\": $pitstopPitch, \"pitstop_yaw\": $pitstopYaw, \"pitstop_roll\": $pitstopRoll, \"flags\": $flags, \"time_on_track\": $timeOnTrack}\n"
    // The trailing newline keeps one object per line; deleteAllTelemetryFiles and
    // pruneTelemetryDirectory skip this file, so captured mappings survive cleanup.
    val savedPath = appendTelemetryData("captured_track_mappings.json", jsonLine.encodeToByteArray())
    return "Saved to $savedPath"
}

/**
 * Same repo-then-local flow as saveTrackPitstopMapping, recording the start-line pose under
 * start_* keys.
 */
fun saveTrackStartLineMapping(
    trackId: String,
    startX: Float,
    startY: Float,
    startZ: Float,
    startPitch: Float,
    startYaw: Float,
    startRoll: Float,
    flags: Int,
    timeOnTrack: Int
): String {
    // 1. Try to update the git repo file automatically via the python script!
    val candidates = listOf(
        java.io.File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    val repoFile = candidates.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            val clientDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = java.io.File(clientDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                val mappingJson = """{"id": "$trackId", "start_x": $startX, "start_y": $startY, "start_z": $startZ, "start_pitch": $startPitch, "start_yaw": $startYaw, "start_roll": $startRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                val proc = ProcessBuilder(pyScript.absolutePath, mappingJson).start()
                if (proc.waitFor() == 0) return "Updated git repo: gt7_tracks.json!"
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback: append to local record in telemetry dir
    val jsonLine = "{\"id\": \"$trackId\", \"start_x\": $startX, \"start_y\": $startY, \"start_z\": $startZ, \"start_pitch\": $startPitch, \"start_yaw\": $startYaw, \"start_roll\": $startRoll, \"flags\": $flags, \"time_on_track\": $timeOnTrack}\n"
    val savedPath = appendTelemetryData("captured_track_mappings.json", jsonLine.encodeToByteArray())
    return "Saved to $savedPath"
}

/**
 * Same repo-then-local flow as saveTrackPitstopMapping, recording the time-trial pose under tt_*
 * keys.
 */
fun saveTrackTimeTrialMapping(
    trackId: String,
    ttX: Float,
    ttY: Float,
    ttZ: Float,
    ttPitch: Float,
    ttYaw: Float,
    ttRoll: Float,
    flags: Int,
    timeOnTrack: Int
): String {
    // 1. Try to update the git repo file automatically via the python script!
    val candidates = listOf(
        java.io.File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        java.io.File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    val repoFile = candidates.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            val clientDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = java.io.File(clientDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                val mappingJson = """{"id": "$trackId", "tt_x": $ttX, "tt_y": $ttY, "tt_z": $ttZ, "tt_pitch": $ttPitch, "tt_yaw": $ttYaw, "tt_roll": $ttRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                val proc = ProcessBuilder(pyScript.absolutePath, mappingJson).start()
                if (proc.waitFor() == 0) return "Updated git repo: gt7_tracks.json!"
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback: append to local record in telemetry dir
    val jsonLine = "{\"id\": \"$trackId\", \"tt_x\": $ttX, \"tt_y\": $ttY, \"tt_z\": $ttZ, \"tt_pitch\": $ttPitch, \"tt_yaw\": $ttYaw, \"tt_roll\": $ttRoll, \"flags\": $flags, \"time_on_track\": $timeOnTrack}\n"
    val savedPath = appendTelemetryData("captured_track_mappings.json", jsonLine.encodeToByteArray())
    return "Saved to $savedPath"
}

fun getDefaultSonyAuthTab(): Int {
    return defaultSonyAuthTab
}

fun isMobilePlatform(): Boolean = false
fun isTabletDevice(): Boolean = false

fun isPictureInPictureSupported(): Boolean = false

fun enterPictureInPicture(): Boolean = false

@Composable
fun isPictureInPictureMode(): Boolean = false

fun setScreenOrientationEnforced(landscapeOnly: Boolean) {
}

// --- Desktop / Native TTS Model Utilities ---

fun getTtsModelDirectoryPath(): String {
    val userHome = System.getProperty("user.home")
    // The model root is ~/.pitcrewhub/models/tts, created on demand by every caller that resolves
    // it.
    val ttsDir = java.io.File(userHome, ".pitcrewhub/models/tts")
    if (!ttsDir.exists()) {
        ttsDir.mkdirs()
    }
    return ttsDir.absolutePath
}

fun writeTtsModelFile(subDirName: String, fileName: String, bytes: ByteArray) {
    // The subfolder is created if needed, and an existing file of the same name is overwritten.
    val parentDir = java.io.File(getTtsModelDirectoryPath(), subDirName)
    if (!parentDir.exists()) {
        parentDir.mkdirs()
    }
    val file = java.io.File(parentDir, fileName)
    file.writeBytes(bytes)
}

fun isTtsModelFileExists(subDirName: String, fileName: String): Boolean {
    val parentDir = java.io.File(getTtsModelDirectoryPath(), subDirName)
    val file = java.io.File(parentDir, fileName)
    // A zero-length file counts as missing, so an empty file left by a failed write reads as
    // absent.
    return file.exists() && file.isFile && file.length() > 0
}

/**
 * Extracts a zip from memory so that every file ends up under models/tts/espeak-ng-data.
 */
fun unzipTtsData(zipBytes: ByteArray) {
    val targetDirPath = getTtsModelDirectoryPath()
    val targetDir = java.io.File(targetDirPath)
    val zipIn = java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(zipBytes))
    
    try {
        var entry = zipIn.nextEntry
        while (entry != null) {
            val entryName = entry.name
            // Skip entries that could escape the target directory
            if (entryName.contains("..")) {
                // closeEntry skips the unread rest of the entry before nextEntry moves on.
                zipIn.closeEntry()
                entry = zipIn.nextEntry
                continue
            }
            
            // Entries already prefixed espeak-ng-data/ keep their path; others are nested under
            // it, so an entry voices/a lands at espeak-ng-data/voices/a.
            val filePath = if (entryName.startsWith("espeak-ng-data/")) {
                java.io.File(targetDir, entryName)
            } else {
                val innerEspeakDir = java.io.File(targetDir, "espeak-ng-data")
                java.io.File(innerEspeakDir, entryName)
            }
            
            if (entry.isDirectory) {
                filePath.mkdirs()
            } else {
                val parent = filePath.parentFile
                if (parent != null && !parent.exists()) {
                    parent.mkdirs()
                }
                // ZipInputStream signals end of stream at each entry boundary, so copyTo writes
                // only the current entry's bytes.
                filePath.outputStream().use { out ->
                    zipIn.copyTo(out)
                }
            }
            zipIn.closeEntry()
            entry = zipIn.nextEntry
        }
    } finally {
        zipIn.close()
    }
}


fun incrementAudioOutput() {
    activeAudioCount.incrementAndGet()
    // Listening is paused on every call, not only when the count leaves zero.
    VoiceActivationManager.pauseListening()
}

fun decrementAudioOutput() {
    val count = activeAudioCount.decrementAndGet()
    if (count <= 0) {
        // If unbalanced decrements push the count below zero, it is reset to 0 unless another
        // thread changed it first.
        activeAudioCount.compareAndSet(count, 0)
        lastAudioFinishedTime = System.currentTimeMillis()
        
        // Resume listening 800ms after the last audio output has finished
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
            kotlinx.coroutines.delay(800)
            // Rechecking after the delay means a sound that starts within those 800 ms keeps
            // listening paused; that sound's own decrement schedules the next check.
            if (activeAudioCount.get() == 0) {
                VoiceActivationManager.resumeListening()
            }
        }
    }
}

fun isAudioOutputActive(): Boolean {
    val isPlaying = activeAudioCount.get() > 0
    if (isPlaying) return true
    
    val timeSinceLastFinish = System.currentTimeMillis() - lastAudioFinishedTime
    // Playback counts as active for 500 ms after the last sound; one that ended 300 ms ago counts,
    // one that ended 600 ms ago does not.
    if (timeSinceLastFinish < 500) return true
    
    return false
}

fun formatDouble(value: Double, decimals: Int): String {
    // The US locale forces a dot separator; formatDouble(3.14159, 2) gives 3.14, and 0 decimals
    // give 3.
    return "%.${decimals}f".format(java.util.Locale.US, value)
}

fun exitApp() {
    try {
        // Runs the registered exit handler if one is set, and otherwise exits the JVM; if the
        // handler throws, the JVM exits anyway.
        DesktopAppExitHandler.exitHandler?.invoke() ?: System.exit(0)
    } catch (e: Exception) {
        System.exit(0)
    }
}

/**
 * Returns the picked image as a square PNG data URI. It returns null on cancel, on a missing,
 * empty or over-15 MB file, when ImageIO cannot decode the file, or on any exception.
 */
suspend fun pickImageFileBase64(): String? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Select League Logo", java.awt.FileDialog.LOAD)
            dialog.filenameFilter = java.io.FilenameFilter { _, name ->
                val lower = name.lowercase(java.util.Locale.ROOT)
                lower.endsWith(".png") || lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") || lower.endsWith(".webp") ||
                lower.endsWith(".gif") || lower.endsWith(".bmp")
            }
            // The dialog is modal, so this blocks until it is closed. file and directory are null
            // when the user cancels.
            dialog.isVisible = true
            
            val file = dialog.file
            val dir = dialog.directory
            if (file != null && dir != null) {
                val selectedFile = java.io.File(dir, file)
                if (!selectedFile.exists() || selectedFile.length() == 0L) {
                    System.err.println("Selected logo file does not exist or is empty: ${selectedFile.absolutePath}")
                    return@withContext null
                }
                
                // 15MB limit
                if (selectedFile.length() > 15 * 1024 * 1024) {
                    System.err.println("Selected logo file exceeds 15MB size limit: ${selectedFile.length()} bytes")
                    return@withContext null
                }
                
                // ImageIO returns null when no installed reader handles the file, even if its
                // extension passed the filter.
                val original = javax.imageio.ImageIO.read(selectedFile)
                if (original == null) {
                    System.err.println("Failed to decode image from file: ${selectedFile.absolutePath}")
                    return@withContext null
                }
                
                val srcW = original.width
                val srcH = original.height
                val minDim = minOf(srcW, srcH)
                // Centres the crop on both axes; a 1080x1920 portrait gives cropX 0 and cropY 420.
                val cropX = (srcW - minDim) / 2
                val cropY = (srcH - minDim) / 2
                
                // The edge is clamped to 32..256. A 1920x1080 image gives minDim 1080, cropX 420,
                // cropY 0 and a 256 px result. A 20x40 image gives minDim 20, which is upscaled to
                // 32.
                val targetSize = minOf(256, maxOf(32, minDim))
                
                // ARGB keeps transparency, and the PNG written below preserves it.
                val resized = java.awt.image.BufferedImage(targetSize, targetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g2d = resized.createGraphics()
                try {
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
                    // Draws the centred minDim square of the source into the whole target square,
                    // scaling in one step.
                    g2d.drawImage(original, 0, 0, targetSize, targetSize, cropX, cropY, cropX + minDim, cropY + minDim, null)
                } finally {
                    g2d.dispose()
                }
                
                val baos = java.io.ByteArrayOutputStream()
                // PNG is lossless, so any size reduction comes from the resize; the data URI
                // prefix below names this format.
                javax.imageio.ImageIO.write(resized, "png", baos)
                val compressedBytes = baos.toByteArray()
                
                val base64 = java.util.Base64.getEncoder().encodeToString(compressedBytes)
                "data:image/png;base64,$base64"
            } else {
                null
            }
        } catch (e: Exception) {
            System.err.println("Error processing image file: ${e.message}")
            e.printStackTrace()
            null
        }
    }
}

/**
 * Uses the same dialog flow as the image picker and returns the file's UTF-8 text. It returns null
 * when the dialog is cancelled, when the file is missing, empty or over 5 MB, or when reading
 * fails.
 */
suspend fun pickCsvFileContent(): String? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Select Driver CSV File", java.awt.FileDialog.LOAD)
            dialog.filenameFilter = java.io.FilenameFilter { _, name ->
                val lower = name.lowercase(java.util.Locale.ROOT)
                lower.endsWith(".csv") || lower.endsWith(".txt")
            }
            dialog.isVisible = true
            val file = dialog.file
            val dir = dialog.directory
            if (file != null && dir != null) {
                val selectedFile = java.io.File(dir, file)
                if (!selectedFile.exists() || selectedFile.length() == 0L) {
                    null
                } else if (selectedFile.length() > 5 * 1024 * 1024) {
                    null
                } else {
                    // Malformed UTF-8 byte sequences become replacement characters instead of
                    // raising an error.
                    selectedFile.readText(Charsets.UTF_8)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            System.err.println("Error reading CSV file: ${e.message}")
            null
        }
    }
}
