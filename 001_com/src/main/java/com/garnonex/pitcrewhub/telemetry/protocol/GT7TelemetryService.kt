/*
 * Receives the game's UDP telemetry stream, decrypts and validates each packet, and publishes the
 * parsed frames while recording laps, speaking radio warnings and saving finished laps.
 * startListening runs a coroutine that binds a socket, sends heartbeats and feeds every accepted
 * 296-byte packet to the telemetry flow and then to handleLapRecording. handleLapRecording is a
 * lap state machine over mutable fields. It buffers raw packets, flushes them to a per-lap file
 * every five seconds and, on a lap change, hands a snapshot to saveCompletedLap on a background
 * coroutine. Radio messages share one mutex, so beeps and speech never overlap.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import co.touchlab.kermit.Logger
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.SoundType
import com.garnonex.pitcrewhub.TelemetryFrequency
import com.garnonex.pitcrewhub.appendTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.deleteTelemetryFile
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.playSound
import com.garnonex.pitcrewhub.speakText
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The IP is where heartbeats are sent; the dispatcher runs both the listener loop and the
 * radio-message coroutines.
 */
class GT7TelemetryService(
    private val playstationIp: String = "255.255.255.255", // Broadcast by default
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    companion object {
        /**
         * Reads a saved lap's packets on the IO dispatcher, so it can be called from a coroutine
         * on the main thread.
         */
        suspend fun loadLapData(lap: SavedLapEntity): List<GTData> {
            return withContext(Dispatchers.IO) {
                com.garnonex.pitcrewhub.readLapData(lap)
            }
        }
    }

    private val logger = Logger.withTag("GT7TelemetryService")

    /**
     * Starts as Disconnected. It becomes Connecting in startListening, Connected on the first
     * valid packet, Error on a timeout or a bind failure, and Disconnected again in stopListening.
     */
    private val _status = MutableStateFlow<TelemetryStatus>(TelemetryStatus.Disconnected)
    val status: StateFlow<TelemetryStatus> = _status.asStateFlow()

    /**
     * Extra buffer with DROP_OLDEST means emit never suspends the receive loop; a slow collector
     * loses the oldest frames instead of stalling reception.
     */
    private val _telemetryFlow = MutableSharedFlow<GTData>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val telemetryFlow: SharedFlow<GTData> = _telemetryFlow.asSharedFlow()

    private var socket: Gt7Socket? = null
    private var job: Job? = null
    /**
     * The same key bytes are passed to the decryptor for every packet.
     */
    private val key = "Simulator Interface Packet GT7 v".encodeToByteArray()

    // Lap recording
    private val lapBuffer = ArrayList<ByteArray>()
    /**
     * A value of -1 means no lap is being recorded; any other value is the lap number whose
     * packets are going into lapBuffer.
     */
    private var currentRecordingLap: Short = -1
    /**
     * All three coordinates at zero act as "no previous position", which makes the distance step
     * skip the first delta after a reset.
     */
    private var prevPositionX = 0f
    private var prevPositionY = 0f
    private var prevPositionZ = 0f
    private var lapDistanceTraveled = 0f
    private var currentLapFileName = ""
    /**
     * Counts the bytes handed to flushes for the current lap file; it is only increased in
     * flushLapBuffer.
     */
    private var totalLapBytes = 0L
    private var lastFlushTime = TimeSource.Monotonic.markNow()
    private var lastFlushJob: Job? = null
    /**
     * The first packet of the current lap; its position, velocity and yaw identify the start line
     * when the lap is saved.
     */
    private var firstPacketData: GTData? = null
    /**
     * When set, the name wins over every track match in saveCompletedLap; a change of
     * activeTrackId clears the session best lap.
     */
    var activeTrackName: String? = null
    var activeTrackId: String? = null
    var isTrackManuallySelected: Boolean = false
    private var isTimeTrialMode: Boolean = false
    /**
     * Int.MAX_VALUE means no best yet, so the first finished lap after lap 1 always counts as a
     * new best.
     */
    private var sessionBestLapTime = Int.MAX_VALUE
    private var lastRecordedTrackId: String? = null
    /**
     * Once any packet with currentLap 1 or lower is seen, the game's own best-lap value is saved
     * and spoken as 0 until the race state turns invalid and clears this flag.
     */
    private var shouldIgnoreUdpBestLap = false
    /**
     * Wall-clock time of the last tyre warning, used for a 60-second cooldown between warnings.
     */
    private var lastTireWarningTimeMs: Long = 0L
    /**
     * Fuel level at the start of the current lap; -1 until the first lap starts.
     */
    private var fuelAtStartOfLap = -1.0f
    private var hasWarnedLowFuel = false
    /**
     * The last race position from any parsed packet. The lap message lambda reads it when it runs,
     * not when it is queued.
     */
    private var latestPosition: Short = 0
    private var lapStartTrackTimeMs = -1
    /**
     * The time of finished lap 1, or -1. A game best lap equal to it is treated as invalid when
     * deciding fastest-lap status.
     */
    private var lap1Time = -1
    /**
     * Held for the whole beep, pause and speech, so queued messages play one after another.
     */
    private val radioMutex = Mutex()

    fun setTimeTrialMode(isTimeTrialMode: Boolean) {
        this.isTimeTrialMode = isTimeTrialMode
    }

    @OptIn(ExperimentalTime::class)
    private fun flushLapBuffer() {
        // Nothing to write before the first lap starts or right after an invalid-state reset
        // clears the file name.
        if (lapBuffer.isEmpty() || currentLapFileName.isEmpty()) return

        // Copies the list before clearing it, so the background write owns its own data while new
        // packets keep arriving.
        val snapshot = ArrayList(lapBuffer)
        lapBuffer.clear()
        lastFlushTime = TimeSource.Monotonic.markNow()

        // Each buffered packet is exactly 296 bytes (the caller passes copyOf(296)); for example,
        // 150 packets give a 44,400-byte chunk.
        val totalSize = snapshot.size * 296
        totalLapBytes += totalSize.toLong()

        val buffer = ByteArray(totalSize)
        var offset = 0
        for (packet in snapshot) {
            packet.copyInto(buffer, offset, 0, 296)
            offset += 296
        }

        // Captured now because currentLapFileName is replaced on a lap change, before the launched
        // write has run.
        val fileName = currentLapFileName
        lastFlushJob = CoroutineScope(Dispatchers.IO).launch {
            appendTelemetryData(fileName, buffer)
        }
    }

    @OptIn(ExperimentalTime::class)
    fun startListening() {
        // A second call while the listener job exists does nothing; stopListening clears the job
        // so that listening can start again.
        if (job != null) return

        logger.i { "Starting listener for $playstationIp" }
        _status.value = TelemetryStatus.Connecting

        job = CoroutineScope(dispatcher).launch {
            // One 4096-byte buffer is reused for every receive and decrypted in place; the lap
            // recorder gets its own copy.
            val workBuffer = ByteArray(0x1000)
            var packetCount = 0
            var keepRunning = true
            var lastPacketTime = TimeSource.Monotonic.markNow()
            var isReceiving = false
            var timedOut = false

            // Starts at HZ30 and then follows the settings flow through frequencyJob, so a change
            // applies without restarting the listener.
            var telemetryFrequency = TelemetryFrequency.HZ30

            val frequencyJob = launch {
                SettingsManager.telemetryFrequencyFlow.collect {
                    telemetryFrequency = it
                }
            }
            // Scratch arrays for the decryptor, allocated once per listener instead of once per
            // packet.
            val keystream = ByteArray(64)
            val salsaState = IntArray(16)
            val salsaTemp = IntArray(16)

            // Watchdog: every 5 seconds it checks whether packets have stopped for over 3 seconds
            // while the status is Connected. Closing the socket and setting timedOut ends the
            // inner loop, so the outer loop builds a fresh socket.
            val timeoutJob = launch {
                while (isActive) {
                    delay(5000)
                    if (isReceiving && _status.value == TelemetryStatus.Connected) {
                        val elapsed = lastPacketTime.elapsedNow()
                        if (elapsed > 3.seconds) {
                            logger.w { "No data for 3 seconds. Disconnecting." }
                            playRadioMessage("Warning. Connection to GT 7 lost. Check your Wi-Fi or settings, buddy.")
                            _status.value = TelemetryStatus.Error("Timed out")
                            isReceiving = false
                            timedOut = true
                            socket?.close()
                        }
                    }
                }
            }

            // Each pass is one socket lifetime. A bind or setup failure sets Error, waits 5
            // seconds and retries; only cancellation sets keepRunning to false.
            while (isActive && keepRunning) {
                var attemptSocket: Gt7Socket? = null
                try {
                    val socket = Gt7Socket()
                    attemptSocket = socket
                    this@GT7TelemetryService.socket = socket
                    timedOut = false

                    val customPortEnabled = SettingsManager.customPortEnabledFlow.first()
                    val customPortValue = SettingsManager.customPortValueFlow.first()
                    // The port settings are read again on every reconnect, so a change takes
                    // effect after the next timeout or error.
                    val listenPort = if (customPortEnabled) customPortValue else 33740

                    socket.bind(listenPort)
                    // The first heartbeat is sent right after binding, before any data can arrive.
                    sendHeartbeat(socket)

                    packetCount = 0

                    while (isActive && !timedOut) {
                        try {
                            // Waits up to 2000 ms. A result of zero or less is treated as a
                            // timeout, which sends another heartbeat and resets the packet
                            // counter.
                            val bytesRead = socket.receive(workBuffer, 2000)

                            if (bytesRead <= 0) {
                                logger.d { "No data received (timeout), sending heartbeat..." }
                                sendHeartbeat(socket)
                                packetCount = 0
                                continue
                            }

                            packetCount++

                            Salsa20Decryptor.decryptInPlace(workBuffer, bytesRead, key, salsaState, keystream, salsaTemp)

                            // The length is checked after decryption. Short packets are logged and
                            // dropped, but they still count toward the decimation and heartbeat
                            // counters.
                            if (bytesRead < 296) {
                                logger.w { "Decrypted packet too small: $bytesRead" }
                            } else {
                                // Integer division: at 20 Hz the factor is 3, so only packets
                                // whose counter is a multiple of 3 are parsed and the rest are
                                // skipped.
                                val decimationFactor = 60 / telemetryFrequency.hz
                                if (packetCount % decimationFactor == 0) {
                                    // Validate magic number
                                    val magic = workBuffer.readIntLe(0)

                                    // Only packets that start with this header constant are
                                    // parsed. A mismatch is logged and does not refresh
                                    // lastPacketTime, so garbage alone can still trigger the
                                    // watchdog.
                                    if (magic == 0x47375330) {
                                        val gtData = GTData.parse(workBuffer)
                                        latestPosition = gtData.currentPosition
                                        // The frame is published before the warning and lap logic,
                                        // so UI collectors see it even if later steps throw.
                                        _telemetryFlow.emit(gtData)

                                        val tempFL = gtData.tyreTempFL
                                        val tempFR = gtData.tyreTempFR
                                        val tempRL = gtData.tyreTempRL
                                        val tempRR = gtData.tyreTempRR
                                        // Each tyre is hot above 95 degrees; any hot tyre can
                                        // trigger a warning, at most once per 60 seconds.
                                        val hotFL = tempFL > 95f
                                        val hotFR = tempFR > 95f
                                        val hotRL = tempRL > 95f
                                        val hotRR = tempRR > 95f

                                        if (hotFL || hotFR || hotRL || hotRR) {
                                            val now = getCurrentTimeMillis()
                                            if (now - lastTireWarningTimeMs > 60000L) {
                                                // Branches are tried in order, so the first match
                                                // wins. If front-left, front-right and rear-left are
                                                // hot, the message is "both front", not "both left".
                                                val warningText = when {
                                                    hotFL && hotFR && hotRL && hotRR -> "Warning. All tires are overheating."
                                                    hotFL && hotFR -> "Warning. Both front tires are overheating."
                                                    hotRL && hotRR -> "Warning. Both rear tires are overheating."
                                                    hotFL && hotRL -> "Warning. Both left tires are overheating."
                                                    hotFR && hotRR -> "Warning. Both right tires are overheating."
                                                    hotFL -> "Warning. Front left tire is overheating."
                                                    hotFR -> "Warning. Front right tire is overheating."
                                                    hotRL -> "Warning. Rear left tire is overheating."
                                                    hotRR -> "Warning. Rear right tire is overheating."
                                                    else -> "Warning. Tires are overheating."
                                                }
                                                playRadioMessage(warningText)
                                                lastTireWarningTimeMs = now
                                            }
                                        }

                                        // A 296-byte copy is needed because workBuffer is
                                        // overwritten by the next receive while the lap buffer
                                        // keeps the packet.
                                        handleLapRecording(workBuffer.copyOf(296), gtData)

                                        lastPacketTime = TimeSource.Monotonic.markNow()
                                        isReceiving = true
                                        // Only the first valid packet after connecting or an error
                                        // changes the status, which avoids a StateFlow write on
                                        // every frame.
                                        if (_status.value != TelemetryStatus.Connected) {
                                            logger.i { "Connected to GT7!" }
                                            _status.value = TelemetryStatus.Connected
                                        }
                                    } else {
                                        logger.w { "Invalid magic number: ${magic.toString(16)}" }
                                    }
                                }
                            }

                            // Periodic heartbeat keeps the stream alive
                            if (packetCount >= 100) {
                                sendHeartbeat(socket)
                                packetCount = 0
                            }
                        } catch (e: Exception) {
                            // A receive or parse error does not close the socket; the loop sends a
                            // heartbeat and keeps reading.
                            logger.e(e) { "Error receiving data" }
                            sendHeartbeat(socket)
                            packetCount = 0
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation from stopListening leaves the outer loop; the finally block
                    // still closes the socket.
                    keepRunning = false
                } catch (e: Exception) {
                    // The error message becomes the status; a null message is shown as "Connection
                    // failed".
                    logger.e(e) { "Failed to start listener" }
                    _status.value = TelemetryStatus.Error(e.message ?: "Connection failed")
                    delay(5000)
                } finally {
                    attemptSocket?.close()
                    // The shared field is cleared only if it still points to this attempt's
                    // socket, so a newer socket is never cleared by an older attempt's cleanup.
                    if (socket === attemptSocket) socket = null
                }
            }
            frequencyJob.cancel()
            timeoutJob.cancel()
        }
    }

    /**
     * The status is set right away, without waiting for the listener coroutine to finish closing
     * the socket.
     */
    fun stopListening() {
        job?.cancel()
        job = null
        _status.value = TelemetryStatus.Disconnected
    }

    private fun sendHeartbeat(socket: Gt7Socket) {
        // The heartbeat is a single byte sent to port 33739. Failures are only logged, so a bad
        // address never stops the receive loop.
        val heartbeat = byteArrayOf('A'.code.toByte())
        try {
            socket.send(heartbeat, playstationIp, 33739)
        } catch (e: Exception) {
            logger.e(e) { "Heartbeat send failed" }
        }
    }

    @OptIn(ExperimentalTime::class)
    private fun handleLapRecording(packet: ByteArray, data: GTData) {
        // A new active track ID resets the session best. The else branch covers the case where the
        // IDs are equal, so in practice it never changes anything.
        if (activeTrackId != null && activeTrackId != lastRecordedTrackId) {
            sessionBestLapTime = Int.MAX_VALUE
            lastRecordedTrackId = activeTrackId
        } else if (activeTrackId != null && lastRecordedTrackId == null) {
            lastRecordedTrackId = activeTrackId
        }

        // Outside a race, while paused, or with a negative lap, all recording state is dropped.
        // Unflushed packets are discarded, and the next valid packet starts a new file.
        val isValidState = data.inRace && !data.isPaused && data.currentLap >= 0
        if (!isValidState) {
            currentRecordingLap = -1
            lap1Time = -1
            shouldIgnoreUdpBestLap = false
            lapBuffer.clear()
            lapDistanceTraveled = 0f
            prevPositionX = 0f
            prevPositionY = 0f
            prevPositionZ = 0f
            currentLapFileName = ""
            totalLapBytes = 0L
            firstPacketData = null
            return
        }

        // Seeing lap 0 or 1 marks a fresh race start, after which the game's best-lap value is
        // ignored for the rest of the race.
        if (data.currentLap <= 1) {
            shouldIgnoreUdpBestLap = true
        }

        // A lap number that goes backwards, for example from 4 to 1, means the race was restarted.
        // Recording restarts on a new file and the partial lap is not saved.
        if (currentRecordingLap > 0 && data.currentLap < currentRecordingLap) {
            logger.i { "Session restarted/reset: currentLap changed from $currentRecordingLap to ${data.currentLap}" }
            // Reset state to match fresh start on game restart/reset
            currentRecordingLap = data.currentLap
            lap1Time = -1
            shouldIgnoreUdpBestLap = true
            fuelAtStartOfLap = data.currentFuel
            lapBuffer.clear()
            lapBuffer.add(packet)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data
            lapStartTrackTimeMs = data.timeOnTrack
            lastFlushTime = TimeSource.Monotonic.markNow()
            return
        }

        // First valid packet after a reset: this lap becomes the recording lap and is stored as
        // the first packet for start-line matching.
        if (currentRecordingLap == (-1).toShort()) {
            currentRecordingLap = data.currentLap
            fuelAtStartOfLap = data.currentFuel
            lapBuffer.clear()
            lapBuffer.add(packet)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data
            lapStartTrackTimeMs = data.timeOnTrack
            lastFlushTime = TimeSource.Monotonic.markNow()
            return
        }

        // The `data.currentLap` represents the lap that has begun.
        if (data.currentLap == currentRecordingLap) {
            // Normal accumulation for the current lap
            lapBuffer.add(packet)
            
            // Flush buffer if needed
            if (lastFlushTime.elapsedNow() > 5.seconds) {
                flushLapBuffer()
            }
            // Adds the straight-line step between frames. Steps of 150 m or more are ignored, as
            // are steps from the all-zero sentinel position.
            if (prevPositionX != 0f || prevPositionY != 0f || prevPositionZ != 0f) {
                val dx = data.positionX - prevPositionX
                val dy = data.positionY - prevPositionY
                val dz = data.positionZ - prevPositionZ
                val dist = sqrt(dx * dx + dy * dy + dz * dz).toFloat()
                // Skip adding distance if movement is ridiculous (teleport / restart)
                if (dist < 150f) {
                    lapDistanceTraveled += dist
                }
            }
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
        } else if (data.currentLap > currentRecordingLap) {
            // We crossed the start/finish line into a new lap!
            val finishedLap = currentRecordingLap

            // Flush buffered data
            flushLapBuffer()

            // Snapshot values for background saving
            val finalDistance = lapDistanceTraveled
            val finalLastLapTime = data.lastLap
            // A zero best lap is what later counts as "no valid game best lap" in the fastest-lap
            // checks.
            val finalBestLap = if (shouldIgnoreUdpBestLap) 0 else data.bestLap
            val finalCarId = data.carId
            // Read after the final flush above, so the saved size includes the last chunk written
            // to this lap's file.
            val finalTotalBytes = totalLapBytes
            val finalFileName = currentLapFileName
            val finalFirstPacketData = firstPacketData
            val measuredTotalLapTime = if (data.timeOnTrack > lapStartTrackTimeMs && lapStartTrackTimeMs >= 0) {
                data.timeOnTrack - lapStartTrackTimeMs
            } else {
                0
            }

            // Advancing the lap before the fuel check and the reset means later packets take the
            // accumulation branch for the new lap.
            currentRecordingLap = data.currentLap
            
            // Low fuel warning based on the last lap's consumption
            val fuelUsed = fuelAtStartOfLap - data.currentFuel
            // Example: start at 20 and finish at 15 uses 5, which leaves 3 laps, so there is no
            // warning and the flag re-arms. At 8 left with 5 used, 1.6 laps triggers one warning
            // until the estimate reaches 2 or more again.
            if (fuelUsed > 0f) {
                val remainingLaps = data.currentFuel / fuelUsed
                if (remainingLaps < 2f && !hasWarnedLowFuel) {
                    playRadioMessage("Box box. Less than two laps of fuel remaining.")
                    hasWarnedLowFuel = true
                } else if (remainingLaps >= 2f) {
                    hasWarnedLowFuel = false
                }
            }
            fuelAtStartOfLap = data.currentFuel

            lapBuffer.clear()
            lapBuffer.add(packet)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            // The new file name is set only after the flush above has captured the old one, so the
            // finished lap's data stays in its own file.
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data
            lapStartTrackTimeMs = data.timeOnTrack
            lastFlushTime = TimeSource.Monotonic.markNow()

            // Save completed lap if data is sufficient
            val computedLastLap = finalLastLapTime

            // A lap is saved only if some data was flushed, the game reports a positive last-lap
            // time and a first packet exists.
            if (finalTotalBytes > 0L && computedLastLap > 0 && finalFirstPacketData != null) {
                // Lap 1's time is kept so a game best lap that merely equals lap 1's time is not
                // taken as a valid best.
                if (finishedLap == 1.toShort()) {
                    lap1Time = computedLastLap
                }
                
                val isBestLapValid = finalBestLap > 0 && (lap1Time <= 0 || finalBestLap != lap1Time)
                // Lap 1 is never a best. Example: on lap 2, with the session best still at
                // Int.MAX_VALUE, a 90,000 ms time is a new best; on lap 3, 91,000 ms is a best
                // only if it is within a valid game best lap.
                val isNewBestLap = finishedLap > 1 && (computedLastLap < sessionBestLapTime || (isBestLapValid && computedLastLap <= finalBestLap))
                // The value before this lap is passed to the speech builder, which repeats the
                // same comparison and reaches the same fastest-lap result.
                val previousBest = sessionBestLapTime
                if (isNewBestLap) sessionBestLapTime = minOf(sessionBestLapTime, computedLastLap)

                val totalLaps = data.totalLaps

                // Compute message for TTS
                val radioMessageProvider = {
                    val speechMsg = buildLapCompletionSpeechMessage(
                        completedLap = finishedLap,
                        lastLapTime = computedLastLap,
                        bestLapTime = finalBestLap,
                        sessionBestLapTime = previousBest,
                        position = if (latestPosition > 0) latestPosition else data.currentPosition,
                        totalLaps = totalLaps
                    ).first
                    speechMsg
                }

                // A lambda is passed so the text is built once the mutex is held. By then
                // latestPosition reflects the newest packet, not the one from the lap change.
                playRadioMessage(radioMessageProvider)

                // Save to filesystem & database in background
                CoroutineScope(Dispatchers.Default).launch {
                    // Runs on its own scope, so the save continues after stopListening cancels the
                    // listener job.
                    saveCompletedLap(
                        lapNumber = finishedLap,
                        fileName = finalFileName,
                        totalBytes = finalTotalBytes,
                        firstPacketData = finalFirstPacketData,
                        distance = finalDistance,
                        lastLapTime = computedLastLap,
                        bestLapTime = finalBestLap,
                        carId = finalCarId
                    )
                }
            } else if (finalFileName.isNotEmpty()) {
                // Discard the recorded file of a lap that can't be saved
                val pendingFlush = lastFlushJob
                // Waits for the last flush write to finish before resolving and deleting the file,
                // so the delete comes after that write.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        pendingFlush?.join()
                        deleteTelemetryFile(appendTelemetryData(finalFileName, ByteArray(0)))
                    } catch (e: Exception) {
                        logger.e(e) { "Failed to discard ephemeral telemetry file" }
                    }
                }
            }
        }
    }

    /**
     * Returns the spoken text and whether the lap counted as fastest. It reads the lap1Time field
     * as well as its arguments.
     */
    internal fun buildLapCompletionSpeechMessage(
        completedLap: Short,
        lastLapTime: Int,
        bestLapTime: Int,
        sessionBestLapTime: Int,
        position: Short,
        totalLaps: Short
    ): Pair<String, Boolean> {
        // This is the same validity and fastest-lap rule used in handleLapRecording, given the
        // best time from before this lap.
        val isBestLapValid = bestLapTime > 0 && (lap1Time <= 0 || bestLapTime != lap1Time)
        val isFastest = completedLap > 1 && (lastLapTime < sessionBestLapTime || (isBestLapValid && lastLapTime <= bestLapTime))
        val timeStr = formatLapTimeForSpeech(lastLapTime)
        
        val baseStr = if (isFastest) {
            "Lap $completedLap, fastest lap! $timeStr"
        } else {
            "Lap $completedLap, $timeStr"
        }
        
        val sentenceFragments = mutableListOf<String>()
        if (position > 0) {
            sentenceFragments.add("P $position")
        }
        
        if (totalLaps > 0) {
            // Example: with 5 total laps, finishing lap 3 gives "2 to go" and finishing lap 4
            // gives "Final lap!". Lap 5 or a total of 0 adds nothing.
            val lapsToGo = totalLaps - completedLap
            if (lapsToGo == 1) {
                sentenceFragments.add("Final lap!")
            } else if (lapsToGo > 1) {
                sentenceFragments.add("$lapsToGo to go")
            }
        }
        
        // Example: lap 3 in 92,456 ms at position 4 of a 5-lap race gives "Lap 3, 1 minute 32
        // point 4. P 4. 2 to go".
        val finalStr = if (sentenceFragments.isNotEmpty()) {
            "$baseStr. " + sentenceFragments.joinToString(". ")
        } else {
            baseStr
        }
        
        return finalStr to isFastest
    }

    @OptIn(ExperimentalTime::class)
    private suspend fun saveCompletedLap(
        lapNumber: Short,
        fileName: String,
        totalBytes: Long,
        firstPacketData: GTData,
        distance: Float,
        lastLapTime: Int,
        bestLapTime: Int,
        carId: Int
    ) {
        // Check if save lap history is enabled
        val isSaveEnabled = SettingsManager.saveLapHistoryEnabledFlow.first()
        // With saving off, the file written during the lap is deleted, so recorded laps do not
        // pile up on disk.
        if (!isSaveEnabled) {
            logger.i { "Save lap history is disabled in settings. Skipping save. Deleting ephemeral file: $fileName" }
            try {
                // Appending an empty payload resolves the file's path
                val path = appendTelemetryData(fileName, ByteArray(0))
                deleteTelemetryFile(path)
            } catch (e: Exception) {
                logger.e(e) { "Failed to delete ephemeral telemetry file when saving is disabled" }
            }
            return
        }

        try {
            logger.i { "Saving completed lap $lapNumber: ${lastLapTime} ms, ${distance} meters" }
            // Appending an empty payload resolves the file's path
            val finalRelativePath = appendTelemetryData(fileName, ByteArray(0))
            
            // An unknown car ID is saved with a placeholder name instead of failing the insert.
            val carDao = getAppDatabase().carInfoDao()
            val car = carDao.getCarById(carId)
            val carName = car?.name ?: "Car ID: $carId"

            val savedLapDao = getAppDatabase().savedLapDao()

            // Check if this lap's start/finish line matches a known track
            val existingTrackName = savedLapDao.findTrackNameByStartLine(
                startX = firstPacketData.positionX,
                startZ = firstPacketData.positionZ,
                tolerance = 25f, // 25 meters tolerance
                velX = firstPacketData.velocityX,
                velZ = firstPacketData.velocityZ
            )

            // Match known tracks by start position, heading and lap distance
            val candidates = GT7TrackRepository.findCandidatesByPitstopLine(
                pitLocX = firstPacketData.positionX,
                pitLocZ = firstPacketData.positionZ,
                yaw = firstPacketData.rotationYaw,
                distance = distance
            )
            // With several candidates, the one whose length is closest to the measured distance
            // wins. Example: lengths 5800 and 4600 against 4650 m pick the 4600 m track.
            val matchedTrackByPitstop = when {
                candidates.size == 1 -> candidates.first()
                candidates.size > 1 -> candidates.minByOrNull { abs(it.lengthMeters - distance) }
                else -> null
            }

            // Resolve the final track name
            val resolvedTrackName = activeTrackName
                ?: existingTrackName
                ?: matchedTrackByPitstop?.nameLong
                ?: "Track ~${distance.toInt()}m"

            // Start position and velocity are stored so later laps can be matched to this track by
            // findTrackNameByStartLine.
            val lapEntity = SavedLapEntity(
                timestamp = getCurrentTimeMillis(),
                carId = carId,
                carName = carName,
                filePath = finalRelativePath,
                fileSizeBytes = totalBytes,
                trackLength = distance,
                trackName = resolvedTrackName,
                lastLapTimeMs = lastLapTime,
                bestLapTimeMs = bestLapTime,
                startX = firstPacketData.positionX,
                startZ = firstPacketData.positionZ,
                velX = firstPacketData.velocityX,
                velZ = firstPacketData.velocityZ,
                lapNumber = lapNumber,
                isTimeTrial = isTimeTrialMode
            )

            savedLapDao.insertLap(lapEntity)
            logger.i { "Saved lap $lapNumber to database successfully" }
        } catch (e: Exception) {
            logger.e(e) { "Failed to save lap telemetry" }
        }
    }

    /**
     * Every call launches a separate coroutine that waits on the mutex, so callers never block.
     * Each message plays a beep, then a 400 ms pause, then the speech.
     */
    private fun playRadioMessage(messageProvider: () -> String) {
        CoroutineScope(dispatcher).launch {
            radioMutex.withLock {
                playSound(SoundType.Beep)
                delay(400)
                val msg = messageProvider()
                speakText(msg)
            }
        }
    }

    private fun playRadioMessage(message: String) {
        playRadioMessage { message }
    }

    /**
     * Example: 92,456 ms gives 92 seconds, so 1 minute, 32 seconds and 4 tenths, spoken as "1
     * minute 32 point 4". Under a minute, the minutes part is omitted.
     */
    private fun formatLapTimeForSpeech(millis: Int): String {
        val totalSeconds = millis / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val tenths = (millis % 1000) / 100

        val minStr = if (minutes > 0) "$minutes minute${if (minutes > 1) "s" else ""} " else ""
        return "$minStr$seconds point $tenths"
    }
}
