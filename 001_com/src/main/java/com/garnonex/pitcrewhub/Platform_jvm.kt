/*
 * Supplies the desktop JVM versions of platform functions: clock and date formatting, sound and
 * speech playback, file storage in a hidden per-user telemetry folder, track-mapping capture, and
 * file pickers for images and CSV text. The telemetry helpers find their folder through
 * getTelemetryDirectory, which creates it on demand. The prune and delete-all helpers skip the
 * captured track mappings file that the three mapping savers append to. Speech calls are
 * serialised by one mutex and wrapped in incrementAudioOutput and decrementAudioOutput. Their
 * shared counter and last-finished time let isAudioOutputActive report audio as live until 500 ms
 * after the last output ends.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

@Composable
fun openUrl(url: String) {
    // Opens the URL in the system's default browser through AWT Desktop; a malformed string makes
    // URI.create throw IllegalArgumentException to the caller.
    java.awt.Desktop.getDesktop().browse(java.net.URI.create(url))
}

fun getCurrentTimeHHmm(): String {
    // Uses the zone from DesktopTimeSettings.getOriginalZoneId rather than the JVM default, in
    // 24-hour form, so 9:05 pm becomes "21:05".
    return java.time.ZonedDateTime.now(DesktopTimeSettings.getOriginalZoneId())
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
}

fun getCurrentTimeMillis(): Long {
    return System.currentTimeMillis()
}

fun getCurrentYearMonth(): Pair<Int, Int> {
    val cal = java.util.Calendar.getInstance()
    // Calendar.MONTH is zero-based, so one is added; in March this returns the year paired with 3,
    // computed in the JVM default zone.
    return Pair(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1)
}

fun getFormattedDateString(timeMillis: Long): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // threads; in a UTC default zone, 0 gives "1970-01-01".
    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    return sdf.format(java.util.Date(timeMillis))
}

fun getFormattedDateTimeString(timeMillis: Long): String {
    // Unlike getFormattedDateString, this uses the default locale, so digit shapes can follow the
    // user's locale settings.
    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
    return sdf.format(java.util.Date(timeMillis))
}

fun isMobilePlatform(): Boolean {
    return false
}

fun isTabletDevice(): Boolean {
    return false
}

@Composable
fun KeepScreenOn(enabled: Boolean) {
    // No-op on Desktop
}

@Composable
fun BindSystemBarsVisibility(visible: Boolean) {
    // No-op on Desktop
}

fun playSoundLocal(type: SoundType) {
    JvmGameAudioEngine.playCachedSound(type)
}

fun playShiftBeepToneLocal(frequencyHz: Int, durationMs: Int, volume: Float) {
    // A volume of zero or less returns before the audio engine is touched, so a muted shift beep
    // does no work.
    if (volume <= 0f) return
    JvmGameAudioEngine.playCachedShiftBeep(frequencyHz, durationMs, volume)
}

fun playBrakeBeepToneLocal(volume: Float) {
    if (volume <= 0f) return
    // Unlike the shift beep, this goes through playSynthesizedBeep with fixed arguments instead of
    // the cached path; only the volume comes from the caller.
    JvmGameAudioEngine.playSynthesizedBeep(1600, 150, volume)
}

fun getDefaultSonyAuthTab(): Int {
    // Returns the file-private tab index declared further down, which starts at 0 and is not
    // reassigned anywhere in this file.
    return defaultSonyAuthTab
}

private fun getTelemetryDirectory(): File {
    val userHome = System.getProperty("user.home")
    // Resolves to .pitcrewhub/telemetry under the user's home and creates any missing parents; if
    // mkdirs fails, the File is still returned and later reads or writes report the problem.
    val telemetryDir = File(userHome, ".pitcrewhub/telemetry")
    if (!telemetryDir.exists()) {
        telemetryDir.mkdirs()
    }
    return telemetryDir
}

fun getStorageStats(): StorageStats {
    val telemetryDir = getTelemetryDirectory()
    var appUsageBytes = 0L
    if (telemetryDir.exists() && telemetryDir.isDirectory) {
        // Only regular files directly in the folder are counted, with no descent into subfolders;
        // if listFiles returns null, the usage stays 0.
        telemetryDir.listFiles()?.forEach {
            if (it.isFile) {
                appUsageBytes += it.length()
            }
        }
    }
    // Free space is based on the partition this directory is on
    val freeSpace = telemetryDir.freeSpace
    // Both values come from the partition holding the folder; File reports 0 for either when the
    // path does not name a partition.
    val totalSpace = telemetryDir.totalSpace
    return StorageStats(
        appUsageBytes = appUsageBytes,
        freeBytes = freeSpace,
        totalBytes = totalSpace,
        storagePath = telemetryDir.absolutePath
    )
}

fun saveTelemetryData(fileName: String, data: ByteArray): String {
    val telemetryDir = getTelemetryDirectory()
    // The name is joined to the telemetry folder; writeBytes replaces any existing content, while
    // appendTelemetryData below adds to the end and creates the file if it is missing.
    val file = File(telemetryDir, fileName)
    file.writeBytes(data)
    return file.absolutePath
}

fun appendTelemetryData(fileName: String, data: ByteArray): String {
    val telemetryDir = getTelemetryDirectory()
    val file = File(telemetryDir, fileName)
    file.appendBytes(data)
    return file.absolutePath
}

fun readTelemetryData(filePath: String): ByteArray? {
    // An absolute path is used as given and a relative one is resolved against the telemetry
    // folder; a missing path or a directory yields null instead of an exception.
    val file = if (File(filePath).isAbsolute) File(filePath) else File(getTelemetryDirectory(), filePath)
    return if (file.exists() && file.isFile) {
        file.readBytes()
    } else {
        null
    }
}

fun deleteTelemetryFile(filePath: String): Boolean {
    // Unlike readTelemetryData, the path is used as given, so a relative path resolves against the
    // working directory; false is returned when nothing existed.
    val file = File(filePath)
    return if (file.exists()) file.delete() else false
}

fun deleteAllTelemetryFiles(): Boolean {
    val dir = getTelemetryDirectory()
    if (dir.exists() && dir.isDirectory) {
        dir.listFiles()?.forEach {
            // The captured track mappings file is kept, so mapping captures survive a clear; the
            // result of each delete is not checked and the function returns true in every case.
            if (it.isFile && it.name != "captured_track_mappings.json") {
                it.delete()
            }
        }
    }
    return true
}

fun pruneTelemetryDirectory(keepFilePaths: Set<String>) {
    val dir = getTelemetryDirectory()
    if (dir.exists() && dir.isDirectory) {
        dir.listFiles()?.forEach { file ->
            // Never delete the captured track mappings store
            if (file.isFile && file.name != "captured_track_mappings.json" && !keepFilePaths.contains(file.absolutePath)) {
                file.delete()
            }
        }
    }
}

/**
 * One mutex is shared by every speakTextLocal call; the kotlinx Mutex is fair, so queued
 * utterances are spoken in the order they began waiting.
 */
private val speechMutex = kotlinx.coroutines.sync.Mutex()

fun speakTextLocal(text: String) {
    // Each call launches in a new IO scope and returns at once; the lock is then held across the
    // whole utterance, including the wait on the external process.
    CoroutineScope(Dispatchers.IO).launch {
        speechMutex.withLock {
            // The increment happens inside the lock and the decrement in finally, so
            // isAudioOutputActive stays true through the utterance even after an early return or
            // an exception.
            incrementAudioOutput()
            try {
                val engine = com.garnonex.pitcrewhub.SettingsManager.crewChiefVoiceEngine
                val voicePack = com.garnonex.pitcrewhub.SettingsManager.crewChiefVoicePack
                
                // The Sherpa engine is used only when the setting is "SHERPA" and its speak
                // returns true; otherwise control falls through to the OS command, and
                // return@withLock still runs the finally block.
                if (engine == "SHERPA" && JvmSherpaTtsEngine.speak(text, voicePack)) {
                    return@withLock
                }
                
                // The engine is chosen by substring of os.name: "mac" runs say, "win" runs
                // PowerShell with System.Speech, and anything else runs espeak.
                val os = System.getProperty("os.name").lowercase()
                val process = when {
                    os.contains("mac") -> {
                        Runtime.getRuntime().exec(arrayOf("say", text))
                    }
                    os.contains("win") -> {
                        // PowerShell treats typographic single quotes as quote characters too
                        val escapedText = text.replace(Regex("['\u2018\u2019\u201A\u201B]"), "''")
                        Runtime.getRuntime().exec(arrayOf("powershell", "-Command", "Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('$escapedText')"))
                    }
                    else -> {
                        Runtime.getRuntime().exec(arrayOf("espeak", text))
                    }
                }
                // Blocks until the speech command exits, so the mutex and the active counter cover
                // the whole time spent speaking.
                process.waitFor()
                
                // Ensure file descriptors are gracefully released and closed
                try { process.outputStream.close() } catch (e: Exception) { /* no-op */ }
                try { process.inputStream.close() } catch (e: Exception) { /* no-op */ }
                try { process.errorStream.close() } catch (e: Exception) { /* no-op */ }
                // The three pipes the JVM opened for the child are closed before destroy, so they
                // are released even though the output is never read.
                process.destroy()
            } catch (e: Exception) {
                // Any failure, including a speech command that is not installed, is printed here,
                // and the counter still drops in finally.
                e.printStackTrace()
            } finally {
                decrementAudioOutput()
            }
        }
    }
}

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
    // Three candidate locations for the tracks resource: one fixed under the home folder and two
    // relative to the working directory.
    val repoPaths = listOf(
        File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    // The first existing candidate in list order wins. If none exists, or the script is missing,
    // exits with a nonzero code, or an exception is thrown, the mapping goes to the fallback file.
    val repoFile = repoPaths.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            // Five parent directories up from gt7_tracks.json
            val fendeDexDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = File(fendeDexDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                val jsonStr = """{"id": "$trackId", "pitstop_x": $pitstopX, "pitstop_y": $pitstopY, "pitstop_z": $pitstopZ, "pitstop_pitch": $pitstopPitch, "pitstop_yaw": $pitstopYaw, "pitstop_roll": $pitstopRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                // The script is started directly, with no shell, and the JSON is passed as a
                // single argument. The success message is returned only when the process exits
                // with code 0.
                val proc = ProcessBuilder(pyScript.absolutePath, jsonStr).start()
                val exitCode = proc.waitFor()
                if (exitCode == 0) {
                    return "Updated git repo: gt7_tracks.json!"
                }
                println("Error updating git repo JSON: merge script exited with code $exitCode")
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback
    val jsonStr = """{"id": "$trackId", "pitstop_x": $pitstopX, "pitstop_y": $pitstopY, "pitstop_z": $pitstopZ, "pitstop_pitch": $pitstopPitch, "pitstop_yaw": $pitstopYaw, "pitstop_roll": $pitstopRoll, "flags": $flags, "time_on_track": $timeOnTrack}""" + "\n"
    val path = appendTelemetryData("captured_track_mappings.json", jsonStr.encodeToByteArray())
    return "Saved to $path"
}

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
    val repoPaths = listOf(
        File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    // Uses the same lookup and merge flow as saveTrackPitstopMapping, with start_ field names;
    // here a nonzero script exit falls through to the fallback without logging its code.
    val repoFile = repoPaths.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            val fendeDexDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = File(fendeDexDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                val jsonStr = """{"id": "$trackId", "start_x": $startX, "start_y": $startY, "start_z": $startZ, "start_pitch": $startPitch, "start_yaw": $startYaw, "start_roll": $startRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                val proc = ProcessBuilder(pyScript.absolutePath, jsonStr).start()
                if (proc.waitFor() == 0) return "Updated git repo: gt7_tracks.json!"
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback
    val jsonStr = """{"id": "$trackId", "start_x": $startX, "start_y": $startY, "start_z": $startZ, "start_pitch": $startPitch, "start_yaw": $startYaw, "start_roll": $startRoll, "flags": $flags, "time_on_track": $timeOnTrack}""" + "\n"
    val path = appendTelemetryData("captured_track_mappings.json", jsonStr.encodeToByteArray())
    return "Saved to $path"
}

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
    val repoPaths = listOf(
        File(System.getProperty("user.home"), "git/gt7/PitCrewHub/FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "composeApp/src/commonMain/composeResources/files/gt7_tracks.json"),
        File(System.getProperty("user.dir"), "FendeDex/composeApp/src/commonMain/composeResources/files/gt7_tracks.json")
    )
    
    // Uses the same lookup and merge flow again, with tt_ field names, and it also falls through
    // silently on a nonzero exit.
    val repoFile = repoPaths.firstOrNull { it.exists() && it.isFile }
    if (repoFile != null) {
        try {
            val fendeDexDir = repoFile.parentFile.parentFile.parentFile.parentFile.parentFile
            val pyScript = File(fendeDexDir, "scripts/merge_track_mappings.py")
            if (pyScript.exists()) {
                val jsonStr = """{"id": "$trackId", "tt_x": $ttX, "tt_y": $ttY, "tt_z": $ttZ, "tt_pitch": $ttPitch, "tt_yaw": $ttYaw, "tt_roll": $ttRoll, "flags": $flags, "time_on_track": $timeOnTrack}"""
                val proc = ProcessBuilder(pyScript.absolutePath, jsonStr).start()
                if (proc.waitFor() == 0) return "Updated git repo: gt7_tracks.json!"
            }
        } catch (e: Exception) {
            println("Error updating git repo JSON: ${e.message}")
        }
    }
    
    // Fallback
    val jsonStr = """{"id": "$trackId", "tt_x": $ttX, "tt_y": $ttY, "tt_z": $ttZ, "tt_pitch": $ttPitch, "tt_yaw": $ttYaw, "tt_roll": $ttRoll, "flags": $flags, "time_on_track": $timeOnTrack}""" + "\n"
    val path = appendTelemetryData("captured_track_mappings.json", jsonStr.encodeToByteArray())
    return "Saved to $path"
}

fun parseIsoDateTimeToEpochMillis(isoString: String): Long {
    return try {
        // Instant.parse needs an ISO-8601 instant, such as one ending in Z; any parse failure
        // returns the current time instead of throwing, so a bad string reads as now.
        val instant = java.time.Instant.parse(isoString)
        instant.toEpochMilli()
    } catch (e: Exception) {
        System.currentTimeMillis()
    }
}
/**
 * Private, and read only by its getter above.
 */
private var defaultSonyAuthTab: Int = 0

fun getTtsModelDirectoryPath(): String {
    val userHome = System.getProperty("user.home")
    // The model root is .pitcrewhub/models/tts under the user's home, created on any call that
    // finds it missing.
    val dir = java.io.File(userHome, ".pitcrewhub/models/tts")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir.absolutePath
}

fun isTtsModelFileExists(subDirName: String, fileName: String): Boolean {
    val dir = java.io.File(getTtsModelDirectoryPath(), subDirName)
    val file = java.io.File(dir, fileName)
    // A zero-length file counts as missing, as does a directory with the same name.
    return file.exists() && file.isFile && file.length() > 0L
}

/**
 * State shared across threads: an atomic count of outputs in progress, plus a volatile time
 * written when that count returns to zero.
 */
private val activeAudioCount = java.util.concurrent.atomic.AtomicInteger(0)
@Volatile
private var lastAudioFinishedTime = 0L

fun incrementAudioOutput() {
    activeAudioCount.incrementAndGet()
}

fun decrementAudioOutput() {
    val count = activeAudioCount.decrementAndGet()
    if (count == 0) {
        lastAudioFinishedTime = System.currentTimeMillis()
    }
}

fun isAudioOutputActive(): Boolean {
    // With the count at 0 and the last finish at 10 000 ms, a check at 10 300 returns true and one
    // at 10 600 returns false; the initial time of 0 makes it false at startup.
    return if (activeAudioCount.get() > 0) {
        true
    } else {
        // Check if it stopped recently (last 500ms)
        (System.currentTimeMillis() - lastAudioFinishedTime < 500L)
    }
}

fun formatDouble(value: Double, decimals: Int): String {
    // Locale.US keeps a dot as the decimal separator, so formatDouble(3.14159, 2) gives "3.14"
    // whatever the user's locale.
    return java.lang.String.format(java.util.Locale.US, "%.${decimals}f", value)
}

suspend fun pickImageFileBase64(): String? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            // A null parent frame gives a standalone dialog; a LOAD FileDialog is modal, so
            // setting it visible blocks this IO thread until the user closes it.
            val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Select League Logo", java.awt.FileDialog.LOAD)
            // Matches extensions without regard to case; some platforms ignore FilenameFilter, so
            // the size and decode checks below still guard the choice.
            dialog.filenameFilter = java.io.FilenameFilter { _, name ->
                val lower = name.lowercase(java.util.Locale.ROOT)
                lower.endsWith(".png") || lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") || lower.endsWith(".webp") ||
                lower.endsWith(".gif") || lower.endsWith(".bmp")
            }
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
                
                // ImageIO.read returns null when no installed reader handles the file's format.
                val original = javax.imageio.ImageIO.read(selectedFile)
                if (original == null) {
                    System.err.println("Failed to decode image from file: ${selectedFile.absolutePath}")
                    return@withContext null
                }
                
                val srcW = original.width
                val srcH = original.height
                // Centre square crop: a 1920x1080 image gives minDim 1080, cropX 420 and cropY 0.
                val minDim = minOf(srcW, srcH)
                val cropX = (srcW - minDim) / 2
                val cropY = (srcH - minDim) / 2
                
                // Clamps the output edge to between 32 and 256: a 1080 square becomes 256, a 100
                // square stays 100, and a 20 square is scaled up to 32.
                val targetSize = minOf(256, maxOf(32, minDim))
                
                val resized = java.awt.image.BufferedImage(targetSize, targetSize, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g2d = resized.createGraphics()
                try {
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
                    g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
                    // The nine-argument drawImage maps the cropped source square onto the whole
                    // target, scaling with the bilinear hint set above.
                    g2d.drawImage(original, 0, 0, targetSize, targetSize, cropX, cropY, cropX + minDim, cropY + minDim, null)
                } finally {
                    g2d.dispose()
                }
                
                val baos = java.io.ByteArrayOutputStream()
                // The image is always re-encoded as PNG, so the data URL says image/png whatever
                // the source format was.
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

suspend fun pickCsvFileContent(): String? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            // Uses the same blocking modal dialog as the image picker, filtered to .csv and .txt
            // names.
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
                // A missing file, an empty file, or one over 5 242 880 bytes all give null without
                // a message, unlike the image picker, which logs each case.
                if (!selectedFile.exists() || selectedFile.length() == 0L) {
                    null
                } else if (selectedFile.length() > 5 * 1024 * 1024) {
                    null
                } else {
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
