/*
 * Receives Gran Turismo 7 telemetry over UDP and turns it into a stream of parsed GTData frames,
 * voice reports and saved lap recordings. startListening launches one listener job that binds a
 * Gt7Socket and sends heartbeats, unicast to a known console or broadcast for discovery. It
 * decrypts each packet in place, can re-encode and forward it, and parses packets at the
 * configured rate. Each parsed packet updates the status, locks onto the sender's IP, checks for
 * stream hijacking and tire temperatures, and feeds handleLapRecording. handleLapRecording buffers
 * pooled packet copies, flushes them to a per-lap file on the IO dispatcher and, on each lap
 * change, validates the lap, speaks a report and saves it to the database. The listener loop, its
 * timeout monitor, the radio and save coroutines and stopListening all read and write the same
 * mutable fields.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.util.UuidV7
import co.touchlab.kermit.Logger
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.SoundType
import com.garnonex.pitcrewhub.TelemetryFrequency
import com.garnonex.pitcrewhub.appendTelemetryData
import com.garnonex.pitcrewhub.deleteTelemetryFile
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.playSound
import com.garnonex.pitcrewhub.speakText
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.i18n.AppLanguage
import com.garnonex.pitcrewhub.i18n.VoiceReports
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Telemetry service for Gran Turismo 7.
 *
 * Uses [Gt7Socket] for UDP I/O and [Salsa20Decryptor] / [GTData] for protocol work.
 * Supports auto-discovery of the PlayStation console or a manually-entered IP.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class GT7TelemetryService(
    private val playstationIp: String = "255.255.255.255",
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val logger = Logger.withTag("GT7TelemetryService")
    /**
     * Backing state for status: Connecting on start and after a 20 s silence, Connected on the
     * first parsed packet, NoSignal after 2 s without one, Disconnected on stop.
     */
    private val _status = MutableStateFlow<TelemetryStatus>(TelemetryStatus.Disconnected)
    val status: StateFlow<TelemetryStatus> = _status.asStateFlow()

    /** True when the service is in automatic discovery mode. */
    val isAutoDiscovery: Boolean = playstationIp == "255.255.255.255" || playstationIp.isBlank()

    /**
     * Filled from the cached setting at start and from the sender of parsed packets;
     * refreshDiscovery clears it.
     */
    private val _discoveredIp = MutableStateFlow<String?>(null)
    /** The IP address of the console as discovered or locked on. */
    val discoveredIp: StateFlow<String?> = _discoveredIp.asStateFlow()

    /**
     * Set true by the discovery heartbeats, by timeouts while no packet has arrived yet and by
     * refreshDiscovery; set false once a parsed packet's sender IP is locked on.
     */
    private val _isDiscovering = MutableStateFlow(false)
    /** True if automatic discovery is currently running. */
    val isDiscovering: StateFlow<Boolean> = _isDiscovering.asStateFlow()

    /**
     * Raised only by the hijack check in the receive loop and cleared only by
     * dismissStreamHijackWarning.
     */
    private val _streamHijackDetected = MutableStateFlow(false)
    /**
     * Stream hijack detected — another app appears to have taken the GT7 UDP stream.
     */
    val streamHijackDetected: StateFlow<Boolean> = _streamHijackDetected.asStateFlow()

    /** Dismiss the stream hijack warning. */
    fun dismissStreamHijackWarning() {
        // The listener's recent drop timestamps are kept, so one more qualifying drop within 20
        // seconds of an earlier one raises the flag again.
        _streamHijackDetected.value = false
    }

    /**
     * Destination of unicast heartbeats. Null means auto mode broadcasts again. It is replaced by
     * the sender of parsed packets in either mode.
     */
    private var activeTargetIp: String? = if (isAutoDiscovery) null else playstationIp

    /**
     * With DROP_OLDEST, emit never suspends, so a slow collector loses the oldest frames instead
     * of stalling the receive loop.
     */
    private val _telemetryFlow = MutableSharedFlow<GTData>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val telemetryFlow: SharedFlow<GTData> = _telemetryFlow.asSharedFlow()

    /**
     * Current socket, so that refreshDiscovery can send a heartbeat outside the loop. It is
     * cleared in the loop's finally block once that socket closes.
     */
    private var socket: Gt7Socket? = null
    /**
     * Non-null while a listener is running; startListening returns early while it is set.
     */
    private var job: Job? = null

    // Salsa20 decryption key
    private val key = "Simulator Interface Packet GT7 v".encodeToByteArray()

    // Preallocated buffer pool to avoid GC churn during lap recording (512 pooled slots)
    private val packetPool = ByteArrayPool(Gt7PacketType.PACKET_TILDE.packetSize, 512)

    // Lap recording state
    private var lapBuffer = mutableListOf<ByteArray>()
    /**
     * Second list for double buffering: flushLapBuffer swaps it with lapBuffer, so new packets go
     * into an empty list while the old one is copied out.
     */
    private var flushBuffer = mutableListOf<ByteArray>()
    /**
     * -1 means no lap is being recorded; otherwise this holds the game lap number whose packets
     * are filling lapBuffer.
     */
    private var currentRecordingLap: Short = -1
    /**
     * Bytes of each pooled packet written to the lap file, chosen from the packet length when the
     * lap starts.
     */
    private var currentLapPacketStride: Int = Gt7PacketType.PACKET_TILDE.packetSize
    /**
     * Previous car position for distance accumulation. All three at zero mean there is no previous
     * point, and the first step is skipped.
     */
    private var prevPositionX = 0f
    private var prevPositionY = 0f
    private var prevPositionZ = 0f
    private var lapDistanceTraveled = 0f
    /**
     * True only for a lap begun by the lap number rising; false for the first lap after start or
     * reset and after a teleport.
     */
    private var currentLapStartedAtLine = false
    /**
     * Ephemeral file of the lap, named lap_<millis>_<lap>.dat. Empty means there is no file.
     */
    private var currentLapFileName = ""
    /**
     * Bytes handed to the writer for this lap. A lap with zero bytes is discarded rather than
     * saved.
     */
    private var totalLapBytes = 0L
    /**
     * Start of the 5-second flush interval. It is reset on every flush and at every lap start.
     */
    private var lastFlushTime = TimeSource.Monotonic.markNow()
    /**
     * deleteEphemeralLapFile joins this before deleting, so the delete runs after the last queued
     * append.
     */
    private var lastFlushJob: Job? = null
    private var firstPacketData: GTData? = null  // Cache first packet of lap for track detection
    private var lastPacketData: GTData? = null   // Cache last packet for loop closure detection
    /**
     * Either flag disqualifies the lap from counting as a clean flying lap in the fastest-lap
     * check.
     */
    private var currentLapHadTeleport = false
    private var currentLapHadPause = false
    /**
     * When set, it takes precedence over every detected track name when a lap is saved.
     */
    var activeTrackName: String? = null
    /**
     * A change of this id resets the session best. It also supplies the track length used to
     * validate lap distance.
     */
    var activeTrackId: String? = null
    /**
     * When true, a lap's distance must match the selected layout itself; other layouts of the same
     * venue are not accepted.
     */
    var isTrackManuallySelected: Boolean = false
    /**
     * Suppresses fuel warnings and is stored on each saved lap.
     */
    var isTimeTrialMode: Boolean = false

    // Session best lap tracking for voice prompts
    private var sessionBestLapTime = Int.MAX_VALUE
    /**
     * Track id that sessionBestLapTime belongs to.
     */
    private var lastRecordedTrackId: String? = null
    /**
     * Set once a lap number of 1 or less, or a reset, is seen. The game's best lap is then
     * reported as 0 until the car leaves the race.
     */
    private var shouldIgnoreUdpBestLap = false

    // Tire temp voice warning cooldown
    private var lastTireWarningTimeMs = 0L

    // Low fuel warning tracking
    private var lastKnownCarId = -1
    /**
     * Fuel level at the start of the current lap, or -1 before any packet. It is the baseline for
     * per-lap consumption.
     */
    private var fuelAtStartOfLap = -1f
    /**
     * Keeps the low-fuel warning from repeating each lap until consumption shows two or more laps
     * left again.
     */
    private var hasWarnedLowFuel = false

    // Race position from the most recently parsed packet
    private var latestPosition: Short = 0

    // Monotonic timestamp when current lap recording started (for fallback timing)
    private var lapStartMonotonicMark: ComparableTimeMark? = null
    /**
     * Time of the last saved lap 1, or -1. A game best-lap equal to it is treated as unreliable.
     */
    private var lap1Time = -1
    /**
     * Queues voice messages so that one message's beep and speech never overlap another's.
     */
    private val radioMutex = Mutex()

    /**
     * Moves the buffered packets of the current lap into one array and appends it to the lap file
     * on the IO dispatcher. Each packet contributes exactly stride bytes, so the file is a run of
     * fixed-size records: with a stride of 100, three packets become 300 bytes at offsets 0, 100
     * and 200. The lists are swapped first, so the receive loop keeps recording into the empty
     * list while this copy runs.
     */
    private suspend fun flushLapBuffer() {
        // Nothing to write, or the lap has no file because recording was reset.
        if (lapBuffer.isEmpty() || currentLapFileName.isEmpty()) return

        // Swap: lapBuffer becomes the emptied spare and packetsToFlush holds the data to write.
        val packetsToFlush = lapBuffer
        lapBuffer = flushBuffer
        flushBuffer = packetsToFlush

        // Restarts the 5-second interval when the write is queued, not when it finishes.
        lastFlushTime = TimeSource.Monotonic.markNow()
        val stride = currentLapPacketStride
        val totalBytes = packetsToFlush.size * stride
        // Counts bytes queued for writing; saving a lap relies on this being positive.
        totalLapBytes += totalBytes.toLong()

        // One contiguous array, so each flush makes a single append call.
        val fileData = ByteArray(totalBytes)
        var destOffset = 0
        for (packet in packetsToFlush) {
            packet.copyInto(fileData, destOffset, 0, stride)
            destOffset += stride
        }

        // Return packets to pool immediately; their contents are already copied into fileData.
        packetPool.releaseAll(packetsToFlush)
        // The list is cleared so it is empty the next time it is swapped in as lapBuffer.
        packetsToFlush.clear()

        // Offload disk writing to IO context to prevent blocking the UDP loop
        val fileName = currentLapFileName
        // Each flush runs in its own IO scope that stopListening does not cancel, and only the
        // most recent job is remembered.
        lastFlushJob = CoroutineScope(Dispatchers.IO).launch {
            appendTelemetryData(fileName, fileData)
        }
    }

    /**
     * Starts the listener unless one is already running. Everything runs in one job with two
     * children: one mirrors settings into locals, one watches for silence. The main loop rebinds a
     * socket after failures and receives, decrypts, forwards and parses packets until the job is
     * cancelled.
     */
    fun startListening() {
        if (job != null) return

        logger.i { "Starting listener for ${if (isAutoDiscovery) "Auto-Discovery" else playstationIp}" }
        // Set before launching, so observers see Connecting even while settings are still being
        // read.
        _status.value = TelemetryStatus.Connecting

        // A new scope each start; cancelling job also cancels the settings and timeout child
        // coroutines launched inside it.
        val scope = CoroutineScope(dispatcher)
        job = scope.launch {
            // In auto mode the last saved IP is tried first as a unicast target, but only if
            // nothing was locked on already.
            if (isAutoDiscovery) {
                _isDiscovering.value = true
                val lastIp = SettingsManager.lastDiscoveredIpFlow.first()
                if (!lastIp.isNullOrBlank() && activeTargetIp == null) {
                    activeTargetIp = lastIp
                    _discoveredIp.value = lastIp
                }
            }

            // Locals read by the receive loop, rewritten by settingsJob whenever any setting
            // changes; these defaults apply until the first emission.
            var heartbeatHz = TelemetryFrequency.HZ30
            var udpForwardEnabled = false
            var udpForwardIp = "127.0.0.1"
            var udpForwardPort = 33741
            var tireOverheatingVoiceEnabled = true

            // combine waits for every flow to emit once, then rewrites all five locals on each
            // change; collect runs until the job is cancelled.
            val settingsJob = launch {
                combine<Any?, Unit>(
                    SettingsManager.telemetryFrequencyFlow,
                    SettingsManager.udpForwardEnabledFlow,
                    SettingsManager.udpForwardIpFlow,
                    SettingsManager.udpForwardPortFlow,
                    SettingsManager.tireOverheatingVoiceEnabledFlow
                ) { arr ->
                    @Suppress("UNCHECKED_CAST")
                    val freq = arr[0] as TelemetryFrequency
                    // Array indexes follow the order of the flows passed to combine, so both lists
                    // must change together.
                    val fwdEnabled = arr[1] as Boolean
                    // A null forwarding IP falls back to the loopback address.
                    val fwdIp = arr[2] as String? ?: "127.0.0.1"
                    val fwdPort = arr[3] as Int
                    val overheatingVoice = arr[4] as Boolean
                    heartbeatHz = freq
                    udpForwardEnabled = fwdEnabled
                    udpForwardIp = fwdIp
                    udpForwardPort = fwdPort
                    tireOverheatingVoiceEnabled = overheatingVoice
                }.collect {}
            }

            // Reusable buffers for receive + decrypt (avoids per-packet allocations).
            // The receive buffer is sized generously for the largest packet.
            val buffer = ByteArray(4096)
            // Target of encodePacketAForForwarding; the whole buffer is sent.
            val forwardBuffer = ByteArray(296)  // re-encrypted packet for UDP forward
            // Scratch state for Salsa20, reused by every decrypt and forward encode in this loop.
            val decryptState = IntArray(16)
            val decryptKeystream = ByteArray(64)
            val decryptY = IntArray(16)

            // Packet counter for parse throttling and periodic heartbeats, reset to 0 on every heartbeat.
            var packetCounter = 0
            // Cleared when the listener is cancelled to stop reconnecting.
            var keepRunning = true

            // Tracks whether we have ever received packets from this session.
            // Used to re-enable auto-discovery if the cached IP never answers.
            var lastPacketTime = TimeSource.Monotonic.markNow()
            // False until a packet is parsed, and again after a 20 s silence. It tells the
            // cached-IP fallback and the timeout monitor whether the console ever answered.
            var hasReceivedPacket = false

            // Stream hijacking detection state
            var lastObservedPackageId = -1
            // Whether the last parsed packet was in a race and not paused, so that a later timeout
            // counts as a drop while on track.
            var wasInRace = false
            // Armed by a timeout or receive error while on track; only the next parsed packet is
            // checked.
            var hijackCheckPending = false
            // Times of qualifying drops; two within 20 seconds raise the hijack flag.
            val hijackDropTimestamps = mutableListOf<ComparableTimeMark>()

            // Launch a separate timeout checker coroutine that polls outside the blocking socket loop
            val timeoutMonitorJob = launch {
                // Checks once a second. After 2 s without a parsed packet it shows NoSignal; after
                // 20 s it forgets the target and shows Connecting. For example, silence from t=0
                // gives NoSignal near t=3 and a reset near t=21. In manual mode the cleared target
                // makes heartbeats fall back to playstationIp.
                while (true) {
                    delay(1000L)
                    if (hasReceivedPacket && lastPacketTime.elapsedNow() > 20.seconds) {
                        logger.w { "GT7 heartbeat timeout! No packets received for 20 seconds. Resetting discovery." }
                        // Clearing this stops the reset from repeating every second until packets
                        // return.
                        hasReceivedPacket = false
                        activeTargetIp = null
                        _isDiscovering.value = isAutoDiscovery
                        _status.value = TelemetryStatus.Connecting
                    } else if (hasReceivedPacket && lastPacketTime.elapsedNow() > 2.seconds && _status.value != TelemetryStatus.NoSignal) {
                        // Packets stopped (001's monitorPacketTimeout): No Signal until they resume.
                        _status.value = TelemetryStatus.NoSignal
                    }
                }
            }

            // Outer loop: each pass binds a fresh socket; a failure waits 5 s and retries, and
            // cancellation ends the loop.
            while (isActive && keepRunning) {
                val newSocket = Gt7Socket()
                try {
                    socket = newSocket

                    // Bind to custom port if enabled
                    val isCustomPort = SettingsManager.customPortEnabledFlow.first()
                    val customPortValue = SettingsManager.customPortValueFlow.first().toInt()
                    // Listens on 33740 unless a custom port is enabled.
                    val bindPort = if (isCustomPort) customPortValue else 33740
                    newSocket.bind(bindPort)

                    // Initial heartbeat
                    sendHeartbeat(newSocket)
                    // Restarts the heartbeat count for the new socket.
                    packetCounter = 0

                    while (isActive) {
                        // Refresh heartbeat every 100 packets
                        if (packetCounter >= 100) {
                            // A heartbeat goes out after every 100 packets received, parsed or
                            // not, to keep the console sending.
                            sendHeartbeat(newSocket)
                            packetCounter = 0
                        }

                        try {
                            // Waits at most 2000 ms; a length of zero or less means a timeout or
                            // socket error.
                            val length = newSocket.receive(buffer, 2000) // 2s timeout
                            if (length <= 0) {
                                // Timeout or socket error, send heartbeat again
                                if (wasInRace) {
                                    // Silence while on track may mean another client took the
                                    // stream, so the next parsed packet is checked.
                                    hijackCheckPending = true
                                }
                                // In auto mode, a cached IP that has never answered is dropped,
                                // and heartbeats go back to broadcast discovery.
                                if (!hasReceivedPacket && isAutoDiscovery && activeTargetIp != null) {
                                    activeTargetIp = null
                                    _isDiscovering.value = true
                                }
                                logger.d { "No data received (timeout), sending heartbeat..." }
                                sendHeartbeat(newSocket)
                                packetCounter = 0
                                continue
                            }
                            // Counts every received packet, including ones rejected below. It
                            // drives both the heartbeat cadence and the parse throttle.
                            packetCounter++

                            // Reject packets smaller than the minimum accepted size.
                            if (length < Gt7PacketType.PACKET_A.minAcceptedSize) {
                                // Packets below the smallest accepted size are skipped without
                                // decrypting.
                                logger.w { "Received packet too small: $length" }
                                continue
                            }

                            // Decrypt in place and verify the G7S0 magic.
                            val rawIv = buffer.readIntLe(64)
                            // Decrypts the buffer in place and returns the detected packet type,
                            // or null when the magic check fails.
                            val packetType = Salsa20Decryptor.decryptAutoInPlace(
                                buffer, length, key, decryptState, decryptKeystream, decryptY, rawIv
                            )
                            if (packetType == null) {
                                logger.w { "Failed to verify G7S0 magic for ${length}-byte packet" }
                                continue
                            }

                            // Optional UDP forwarding, re-encoded as a packet A.
                            if (udpForwardEnabled && udpForwardIp.isNotBlank()) {
                                try {
                                    // Re-encodes the already decrypted buffer into forwardBuffer.
                                    // Failures are logged at debug level and do not interrupt
                                    // receiving.
                                    Salsa20Decryptor.encodePacketAForForwarding(
                                        buffer, forwardBuffer, rawIv,
                                        key, decryptState, decryptKeystream, decryptY
                                    )
                                    newSocket.send(forwardBuffer, udpForwardIp, udpForwardPort)
                                } catch (e: Exception) {
                                    logger.d(e) { "UDP forward to $udpForwardIp:$udpForwardPort failed" }
                                }
                            }

                            // Parse at most the size of the detected packet type.
                            val parseLen = minOf(length, packetType.packetSize)

                            // Throttle parse + flow emission to target rate (60Hz = every tick)
                            val skipMod = (60 / heartbeatHz.hz)
                            // skipMod is 60 divided by the chosen rate: if hz is 30, only every
                            // second packet is parsed. Everything after this point runs only for
                            // parsed packets, including lap recording, status and lock-on, so
                            // recorded laps hold the throttled subset.
                            if (packetCounter % skipMod == 0) {
                                val data = GTData.parse(buffer, 0, parseLen)

                                // Kept for lap speech, which runs later in the radio coroutine.
                                latestPosition = data.currentPosition
                                _telemetryFlow.emit(data)

                                // Stream hijacking detection: after a timeout while on track, a
                                // large packageId jump suggests another application took the stream.
                                if (hijackCheckPending && wasInRace && data.inRace && !data.isPaused) {
                                    // For example, a last id of 1000 and a new id of 1200 give a
                                    // gap of 200, inside 60..600, so a drop is recorded. Gaps
                                    // outside the range are ignored.
                                    val pkgGap = data.packageId - lastObservedPackageId
                                    // A gap of 60-600 packets after a timeout while on track counts as a drop.
                                    if (lastObservedPackageId > 0 && pkgGap in 60..600) {
                                        val hijackTimestamp = TimeSource.Monotonic.markNow()
                                        // Entries older than 20 seconds are pruned right after
                                        // adding, so the size counts only recent drops.
                                        hijackDropTimestamps.add(hijackTimestamp)
                                        // Remove entries older than 20 seconds
                                        hijackDropTimestamps.removeAll { it.elapsedNow() > 20.seconds }

                                        // The flag is raised only once until dismissed.
                                        if (hijackDropTimestamps.size >= 2 && !_streamHijackDetected.value) {
                                            logger.w { "Stream hijacking detected! Package gap of $pkgGap packets after timeout while on track." }
                                            _streamHijackDetected.value = true
                                        }
                                    }
                                }
                                // Cleared after any parsed packet, so a drop is only judged on the
                                // first packet after the timeout.
                                hijackCheckPending = false
                                lastObservedPackageId = data.packageId
                                wasInRace = data.inRace && !data.isPaused

                                // Address of the last datagram's sender, used to lock the
                                // heartbeat target onto the answering console.
                                val currentlyConnectedIp = newSocket.lastSenderIp
                                if (!currentlyConnectedIp.isNullOrBlank() && activeTargetIp != currentlyConnectedIp) {
                                    // Locks on in either mode, so later heartbeats are unicast to
                                    // the sender.
                                    activeTargetIp = currentlyConnectedIp
                                    _discoveredIp.value = currentlyConnectedIp
                                    _isDiscovering.value = false
                                    logger.i { "PlayStation console locked on IP: $currentlyConnectedIp" }

                                    // Only auto mode saves the IP, in the background, for the next
                                    // start.
                                    if (isAutoDiscovery) {
                                        CoroutineScope(Dispatchers.IO).launch {
                                            saveDiscoveredIp(currentlyConnectedIp)
                                        }
                                    }
                                }


                                // The evaluator enforces the 95-degree threshold and the 60-second
                                // cooldown.
                                if (tireOverheatingVoiceEnabled) {
                                    val nowMs = getCurrentTimeMillis()
                                    val warningMessage = evaluateTireOverheatingWarning(
                                        tyreTempFL = data.tyreTempFL,
                                        tyreTempFR = data.tyreTempFR,
                                        tyreTempRL = data.tyreTempRL,
                                        tyreTempRR = data.tyreTempRR,
                                        voiceWarningEnabled = tireOverheatingVoiceEnabled,
                                        nowMs = nowMs,
                                        lastWarningTimeMs = lastTireWarningTimeMs
                                    )
                                    if (warningMessage != null) {
                                        playRadioMessage(warningMessage)
                                        // Starts the cooldown only when a warning was actually
                                        // queued.
                                        lastTireWarningTimeMs = nowMs
                                    }
                                }
                                // Runs before the next receive overwrites the shared buffer;
                                // handleLapRecording copies the bytes it keeps.
                                handleLapRecording(buffer, 0, parseLen, data)
                                // Only parsed packets refresh the silence timer the monitor
                                // coroutine watches.
                                lastPacketTime = TimeSource.Monotonic.markNow()
                                hasReceivedPacket = true

                                // Also brings the status back from NoSignal or Connecting once
                                // packets flow again.
                                if (_status.value != TelemetryStatus.Connected) {
                                    logger.i { "Connected to GT7 (${packetType.name}, $length bytes)!" }
                                    _status.value = TelemetryStatus.Connected
                                }
                            }

                        } catch (e: Exception) {
                            // A receive or processing failure gets the same recovery as a timeout:
                            // arm the hijack check, drop an unanswered cached IP and send a
                            // heartbeat.
                            logger.e(e) { "Error receiving data" }
                            if (wasInRace) {
                                hijackCheckPending = true
                            }
                            if (!hasReceivedPacket && isAutoDiscovery && activeTargetIp != null) {
                                activeTargetIp = null
                                _isDiscovering.value = true
                            }
                            sendHeartbeat(newSocket)
                            packetCounter = 0
                        }
                    }

                } catch (e: CancellationException) {
                    // Ends the outer loop so the socket is not rebound after cancellation.
                    keepRunning = false
                } catch (e: Exception) {
                    // Bind or setup failure; the 5 s delay keeps the outer loop from retrying in a
                    // tight loop.
                    logger.e(e) { "Failed to start listener" }
                    // Retry after 5 seconds
                    delay(5000)
                } finally {
                    // The socket is closed on every exit. The field is cleared only if it still
                    // points at this socket.
                    newSocket.close()
                    if (socket === newSocket) socket = null
                }
            }

            // Stops the settings and timeout coroutines once the loop has ended.
            settingsJob.cancel()
            timeoutMonitorJob.cancel()
        }
    }

    /**
     * Cancels the listener, sets Disconnected and discards the partial lap: its state is reset and
     * its file deleted. Pooled packets are returned only after the cancelled job has finished, so
     * buffers still in use by the loop are not released under it.
     */
    fun stopListening() {
        // Captured before clearing so the cleanup coroutine can join it.
        val stoppedJob = job
        job?.cancel()
        job = null

        // The listener job closes its own socket when it exits.

        _status.value = TelemetryStatus.Disconnected
        // Discard any partial lap data on stop
        val abortedFileName = currentLapFileName
        // Resets the recording state so a later start begins a fresh lap.
        currentRecordingLap = -1
        currentLapFileName = ""
        totalLapBytes = 0L
        firstPacketData = null
        lastPacketData = null
        currentLapStartedAtLine = false
        currentLapHadTeleport = false
        currentLapHadPause = false
        if (abortedFileName.isNotEmpty()) {
            // Deletion waits for any queued flush of that file first.
            deleteEphemeralLapFile(abortedFileName)
        }

        // Return buffered packets to the pool in the background.
        if (stoppedJob != null) CoroutineScope(Dispatchers.Default).launch {
            // Waits for the old listener to finish touching lapBuffer and flushBuffer.
            stoppedJob.join()
            // A listener started meanwhile owns the buffers now.
            if (job != null) return@launch
            // Releases whatever packets either list still holds.
            if (lapBuffer.isNotEmpty()) {
                packetPool.releaseAll(lapBuffer)
                lapBuffer.clear()
            }
            if (flushBuffer.isNotEmpty()) {
                packetPool.releaseAll(flushBuffer)
                flushBuffer.clear()
            }
            packetPool.clear()
        }
    }

    /**
     * Picks a heartbeat destination in order: the locked-on target unless it is the global
     * broadcast address, then discovery in auto mode, else the configured IP. Every send goes to
     * port 33739 and a failure is only logged.
     */
    private fun sendHeartbeat(socket: Gt7Socket) {
        // The payload is the single heartbeat byte defined by the packet type.
        val msg = byteArrayOf(Gt7PacketType.PACKET_TILDE.heartbeatByte) // Heartbeat packet
        val active = activeTargetIp

        if (!active.isNullOrBlank() && active != "255.255.255.255") {
            // Unicast to the known console
            try {
                socket.send(msg, active, 33739)
            } catch (e: Exception) {
                logger.e(e) { "Unicast heartbeat to $active failed" }
            }
        } else if (isAutoDiscovery) {
            sendDiscoveryHeartbeats(socket, msg)
        } else {
            try {
                // Manual mode with no locked target, for example after a 20 s silence, sends to
                // the configured IP.
                socket.send(msg, playstationIp, 33739)
            } catch (e: Exception) {
                logger.e(e) { "Heartbeat to $playstationIp failed" }
            }
        }
    }

    /**
     * Sends the heartbeat by global broadcast, to each local subnet's broadcast address, and to
     * each subnet's probe addresses. Every send has its own try, so one failed address does not
     * stop the rest. It also marks discovery as running.
     */
    private fun sendDiscoveryHeartbeats(socket: Gt7Socket, msg: ByteArray) {
        _isDiscovering.value = true

        try {
            socket.send(msg, "255.255.255.255", 33739)
        } catch (e: Exception) {
            // Global broadcast failures are not fatal
        }

        // Also broadcast to each active local subnet and probe its candidate hosts.
        try {
            // A failure here skips every subnet, but the global broadcast above was already sent.
            val subnets = getActiveLocalSubnets()
            for (subnet in subnets) {
                val broadcastIp = subnet.broadcastIp
                // Skipped when it equals the global broadcast address, which was already sent.
                if (!broadcastIp.isNullOrBlank() && broadcastIp != "255.255.255.255") {
                    try {
                        socket.send(msg, broadcastIp, 33739)
                    } catch (e: Exception) {
                        // Subnet broadcast failures are ignored
                    }
                }

                // Unicast probes reach hosts that a broadcast may not.
                for (probeIp in subnet.getSubnetProbeIps()) {
                    try {
                        socket.send(msg, probeIp, 33739)
                    } catch (e: Exception) {
                        // Probe failures are ignored
                    }
                }
            }
        } catch (e: Exception) {
            // Subnet lookup failures are ignored; the global broadcast was already sent
        }
    }

    /** Manually refresh PlayStation auto-discovery. */
    fun refreshDiscovery() {
        // Only auto mode is affected; with a manual IP this does nothing.
        if (isAutoDiscovery) {
            activeTargetIp = null
            _discoveredIp.value = null
            _isDiscovering.value = true
            // Without a running socket the heartbeat waits for the listener's next cycle.
            socket?.let { sendHeartbeat(it) }
        }
    }

    /**
     * Lap recorder called for each parsed packet. It checks, in order: track change, car change,
     * leaving the race, pause, and the lap-1 flag. It then copies the packet into a pool slot and
     * branches on the lap number: a backward jump restarts, no lap yet starts one, the same lap
     * appends, and a higher lap completes the previous lap and starts the next. Every branch that
     * starts a lap begins a new file name and resets distance and timing.
     */
    private suspend fun handleLapRecording(packetSource: ByteArray, offset: Int, packetLength: Int, data: GTData) {
        // Detect session change when the user selects a new track
        activeTrackId?.let { currentId ->
            if (currentId != lastRecordedTrackId) {
                // A new track id starts a new session best.
                sessionBestLapTime = Int.MAX_VALUE
                lastRecordedTrackId = currentId
            }
        } ?: run {
            if (lastRecordedTrackId == null) {
                lastRecordedTrackId = activeTrackId
            }
        }

        // A car change resets the fuel baseline and re-arms the low-fuel warning.
        if (data.carId != lastKnownCarId) {
            lastKnownCarId = data.carId
            fuelAtStartOfLap = data.currentFuel
            hasWarnedLowFuel = false
        }

        // Outside a race, or before the game reports a lap, every lap field is reset, pooled
        // packets are released and the unfinished file is deleted.
        if (!data.inRace || data.currentLap < 0) {
            // Not in a race or session not initialized yet
            val abortedFileName = currentLapFileName
            currentRecordingLap = -1
            currentLapStartedAtLine = false
            currentLapHadTeleport = false
            currentLapHadPause = false
            lap1Time = -1
            shouldIgnoreUdpBestLap = false
            if (lapBuffer.isNotEmpty()) {
                packetPool.releaseAll(lapBuffer)
                lapBuffer.clear()
            }
            lapDistanceTraveled = 0f
            prevPositionX = 0f
            prevPositionY = 0f
            prevPositionZ = 0f
            currentLapFileName = ""
            totalLapBytes = 0L
            firstPacketData = null
            lastPacketData = null
            lapStartMonotonicMark = null
            if (abortedFileName.isNotEmpty()) {
                logger.i { "Discarding incomplete mid-lap telemetry file on session exit: $abortedFileName" }
                deleteEphemeralLapFile(abortedFileName)
            }
            return
        }

        if (data.isPaused) {
            // Paused packets are not recorded; a pause only marks the current lap.
            if (currentRecordingLap >= 0) {
                currentLapHadPause = true
            }
            return
        }

        if (data.currentLap <= 1) {
            // Set on lap 0 or 1 and kept until the car leaves the race, so completed laps report
            // the game's best lap as 0.
            shouldIgnoreUdpBestLap = true
        }

        // Chosen per packet, but applied to the file only when a lap starts.
        val stride = Gt7PacketType.recordingStrideForPacketLength(packetLength)

        // Each packet is copied into a pool slot; a packet larger than the slot is cut to the slot
        // size.
        val packetBytes = packetPool.acquire()
        val copyLen = minOf(packetLength, packetBytes.size)
        packetSource.copyInto(packetBytes, 0, offset, offset + copyLen)

        // Backward jump detected, assume session restarted or reset
        if (currentRecordingLap > 0 && data.currentLap < currentRecordingLap) {
            // A lap number going down, for example from 3 to 1, is a restart. The old file is
            // deleted and recording starts again from this packet. startedAtLine is false, so the
            // new lap cannot count as a clean flying lap.
            logger.i { "Session restarted/reset: currentLap changed from $currentRecordingLap to ${data.currentLap}" }
            val abortedFileName = currentLapFileName
            if (abortedFileName.isNotEmpty()) {
                deleteEphemeralLapFile(abortedFileName)
            }
            currentRecordingLap = data.currentLap
            currentLapPacketStride = stride
            currentLapStartedAtLine = false
            currentLapHadTeleport = false
            currentLapHadPause = false
            lap1Time = -1
            shouldIgnoreUdpBestLap = true
            fuelAtStartOfLap = data.currentFuel
            hasWarnedLowFuel = false
            if (lapBuffer.isNotEmpty()) {
                packetPool.releaseAll(lapBuffer)
                lapBuffer.clear()
            }
            lapBuffer.add(packetBytes)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            // The millisecond timestamp keeps repeated lap numbers from reusing a file name.
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data
            lastPacketData = data
            // Game track time at lap start, the baseline for the measured lap time.
            lapStartTrackTimeMs = data.timeOnTrack
            lapStartMonotonicMark = TimeSource.Monotonic.markNow()
            lastFlushTime = TimeSource.Monotonic.markNow()
            return
        }

        if (currentRecordingLap == (-1).toShort()) {
            // First packet of a session/lap
            val abortedFileName = currentLapFileName
            if (abortedFileName.isNotEmpty()) {
                deleteEphemeralLapFile(abortedFileName)
            }
            // Unlike the restart branch, lap1Time and shouldIgnoreUdpBestLap are left as they
            // were.
            currentRecordingLap = data.currentLap
            currentLapPacketStride = stride
            currentLapStartedAtLine = false
            currentLapHadTeleport = false
            currentLapHadPause = false
            fuelAtStartOfLap = data.currentFuel
            if (lapBuffer.isNotEmpty()) {
                packetPool.releaseAll(lapBuffer)
                lapBuffer.clear()
            }
            lapBuffer.add(packetBytes)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data // Cache first packet for track selection
            lastPacketData = data
            lapStartTrackTimeMs = data.timeOnTrack
            lapStartMonotonicMark = TimeSource.Monotonic.markNow()
            lastFlushTime = TimeSource.Monotonic.markNow()
            return
        }

        if (data.currentLap == currentRecordingLap) {
            // Continuing current lap
            lapBuffer.add(packetBytes)
            // Kept as the end point for the loop-closure check.
            lastPacketData = data

            // Flush to disk every 5 seconds to keep the in-memory buffer small
            if (lastFlushTime.elapsedNow() > 5.seconds) {
                // Flushing every 5 seconds keeps lapBuffer to a few seconds of packets.
                flushLapBuffer()
            }

            // Accumulate distance
            if (prevPositionX != 0f || prevPositionY != 0f || prevPositionZ != 0f) {
                // Skipped while the previous position is all zero, right after a reset.
                val dx = data.positionX - prevPositionX
                val dy = data.positionY - prevPositionY
                val dz = data.positionZ - prevPositionZ

                // A jump of 150 m or more between packets counts as a teleport.
                val dist = sqrt(dx * dx + dy * dy + dz * dz)
                // Normal steps are well under a metre per packet. A jump of 150 m or more, such as
                // a reset to the pits, is left out of the distance and disqualifies the lap.
                if (dist < 150f) {
                    lapDistanceTraveled += dist
                } else {
                    currentLapHadTeleport = true
                    currentLapStartedAtLine = false
                }
            }

            // Update previous position for next calculation
            prevPositionX = data.positionX
            // Updated even after a teleport, so the next step is measured from the new spot.
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            return
        }

        // Lap completed; a jump of more than one lap, such as 2 to 4, is handled the same way.
        if (data.currentLap > currentRecordingLap) {
            // Lap completed
            val completedLap = currentRecordingLap
            val completedLapStartedAtLine = currentLapStartedAtLine
            val completedLapHadTeleport = currentLapHadTeleport
            val completedLapHadPause = currentLapHadPause
            // The fresh crossing packet starts the next tracked lap.
            currentLapStartedAtLine = true
            // Flags for the new lap start cleared; the completed lap's values were copied above.
            currentLapHadTeleport = false
            currentLapHadPause = false

            // Write the remaining buffered packets of the completed lap before finalizing it.
            flushLapBuffer()

            // Read after the final flush, before the new lap resets it.
            val distance = lapDistanceTraveled
            // Lap time reported by the game, which takes precedence over the measured time.
            val lastLapTime = data.lastLap

            // Zero when the game's best lap is being ignored, which also makes isBestLapValid
            // false.
            val bestLapTime = if (shouldIgnoreUdpBestLap) 0 else data.bestLap
            val carId = data.carId

            // Capture these before the new lap resets them
            val finalTotalBytes = totalLapBytes
            // Snapshots of the finished lap, taken before the fields are reset for the next lap.
            val finalFileName = currentLapFileName
            val finalFirstPacket = firstPacketData
            val finalLastPacket = lastPacketData

            // Measured lap time: track time delta, else monotonic time of at least 10 s
            val lapStartMark = lapStartMonotonicMark
            // Wall-clock duration of the lap, the fallback when track time cannot be used.
            val monotonicLapTimeMs = if (lapStartMark != null)
                lapStartMark.elapsedNow().inWholeMilliseconds.toInt()
            else 0

            // For example, track time 60000 at lap start and 152345 now give 92345 ms. When track
            // time did not advance, the monotonic time is used if it is at least 10000 ms,
            // otherwise 0.
            val measuredLapTime = if (data.timeOnTrack > lapStartTrackTimeMs && lapStartTrackTimeMs >= 0) {
                data.timeOnTrack - lapStartTrackTimeMs
            } else if (monotonicLapTimeMs >= 10000) {
                monotonicLapTimeMs
            } else {
                0
            }

            // From here on the fields describe the new lap.
            currentRecordingLap = data.currentLap
            currentLapPacketStride = stride

            // Uses the fuel burned over the lap just finished to estimate the laps left.
            val (shouldWarn, newWarnedState) = evaluateFuelWarning(
                fuelCapacity = data.fuelCapacity,
                currentFuel = data.currentFuel,
                fuelAtStartOfLap = fuelAtStartOfLap,
                isTimeTrial = isTimeTrialMode,
                currentlyWarned = hasWarnedLowFuel
            )

            if (shouldWarn) {
                playRadioMessage("Box box. Less than two laps of fuel remaining.")
            }
            hasWarnedLowFuel = newWarnedState
            // The current fuel becomes the baseline for the next lap's consumption.
            fuelAtStartOfLap = data.currentFuel

            // Normally empty after the flush above; it holds packets only when that flush returned
            // early without a file.
            if (lapBuffer.isNotEmpty()) {
                packetPool.releaseAll(lapBuffer)
                lapBuffer.clear()
            }
            // The crossing packet is the first record of the new lap.
            lapBuffer.add(packetBytes)
            lapDistanceTraveled = 0f
            prevPositionX = data.positionX
            prevPositionY = data.positionY
            prevPositionZ = data.positionZ
            currentLapFileName = "lap_${getCurrentTimeMillis()}_${data.currentLap}.dat"
            totalLapBytes = 0L
            firstPacketData = data
            lastPacketData = data
            lapStartTrackTimeMs = data.timeOnTrack
            lapStartMonotonicMark = TimeSource.Monotonic.markNow()
            lastFlushTime = TimeSource.Monotonic.markNow()

            // The game's lastLap is used when positive, otherwise the measured time.
            val actualLapTime = if (lastLapTime > 0) lastLapTime else measuredLapTime

            // Length of the selected track, if known, used to validate lap 1
            val activeTrackLength: Float? = activeTrackId?.let { id ->
                GT7TrackRepository.allTracks.firstOrNull { it.id == id }?.lengthMeters
            }

            // Maps the finished lap to the lap number to save, or null to discard it.
            val effectiveCompletedLap = resolveCompletedLapNumberForSaving(
                completedLap = completedLap,
                nextLap = data.currentLap,
                lastLapTime = lastLapTime,
                actualLapTime = actualLapTime,
                distance = distance,
                activeTrackLengthMeters = activeTrackLength
            )

            // Validate lap and distance before queuing
            if (finalTotalBytes <= 0 || actualLapTime < 10000 || finalFirstPacket == null || effectiveCompletedLap == null) {
                // A lap with no bytes, under 10 seconds, without a first packet or without a lap
                // number is discarded together with its file.
                if (finalFileName.isNotEmpty()) {
                    deleteEphemeralLapFile(finalFileName)
                }
                return
            }

            if (effectiveCompletedLap == 1.toShort()) {
                // Remembered so that a game best equal to lap 1's time is ignored on later laps.
                lap1Time = actualLapTime
            }

            val bestTimeToCompare = bestLapTime

            // Loop closure on the horizontal X/Z plane: the lap's first packet must be within 200
            // m of both its last packet and the crossing packet.
            val endPacketForLoop = finalLastPacket ?: data
            val loopDx = finalFirstPacket.positionX - endPacketForLoop.positionX
            val loopDz = finalFirstPacket.positionZ - endPacketForLoop.positionZ
            val loopClosureDist = sqrt((loopDx * loopDx + loopDz * loopDz).toDouble()).toFloat()
            val crossDx = finalFirstPacket.positionX - data.positionX
            val crossDz = finalFirstPacket.positionZ - data.positionZ
            val crossClosureDist = sqrt((crossDx * crossDx + crossDz * crossDz).toDouble()).toFloat()
            val isClosedLoop = loopClosureDist < 200f && crossClosureDist < 200f
            // The distance must also match a track length within 10%.
            val hasFullDistance = isFullCircuitDistance(distance, finalFirstPacket)

            // A clean flying lap started at the line, had no teleport or pause, closed the loop
            // and covered a full circuit.
            val isFullCleanFlyingLap = completedLapStartedAtLine &&
                !completedLapHadTeleport &&
                !completedLapHadPause &&
                isClosedLoop &&
                hasFullDistance

            // The game best counts only when positive and, once lap 1 is known, not equal to lap
            // 1's time.
            val isBestLapValid = bestTimeToCompare > 0 && (lap1Time <= 0 || bestTimeToCompare != lap1Time)
            // Fastest needs lap 2 or later, a clean flying lap, and a time under the session best
            // or no slower than a valid game best.
            val isFastestLap = effectiveCompletedLap > 1 &&
                isFullCleanFlyingLap &&
                (actualLapTime < sessionBestLapTime || (isBestLapValid && actualLapTime <= bestTimeToCompare))

            // Captured before the update, so the speech compares the lap against the previous
            // best.
            val previousBestLap = sessionBestLapTime
            if (isFastestLap) {
                // minOf keeps the session best from rising when the lap qualified only through the
                // game best.
                sessionBestLapTime = minOf(sessionBestLapTime, actualLapTime)
            }

            val currentTotalLaps = data.totalLaps
            val currentDataSnapshot = data
            val currentBestLap = bestTimeToCompare

            // Built inside the radio coroutine, so the position spoken is the latest one when the
            // message plays.
            playRadioMessage {
                val posToSpeak = if (latestPosition > 0) latestPosition else currentDataSnapshot.currentPosition
                buildLapCompletionSpeechMessage(
                    completedLap = effectiveCompletedLap,
                    lastLapTime = actualLapTime,
                    bestLapTime = currentBestLap,
                    sessionBestLapTime = previousBestLap,
                    position = posToSpeak,
                    totalLaps = currentTotalLaps
                ).first
            }

            // Saved in its own scope, which stopListening does not cancel.
            CoroutineScope(Dispatchers.Default).launch {
                saveCompletedLap(effectiveCompletedLap, finalFileName, finalTotalBytes, finalFirstPacket, data, completedLapStartedAtLine, distance, actualLapTime, bestTimeToCompare, carId)
            }
        }
    }

    /**
     * Builds the lap report and returns it with whether it called the lap fastest. For example,
     * lap 3 at 92345 ms against a session best of 93000, in P2 of 5 laps, gives "Lap 3, fastest
     * lap! 1 minute 32 point 3. P 2. 2 to go". This check reads lap1Time but does not require a
     * clean flying lap.
     */
    internal fun buildLapCompletionSpeechMessage(
        completedLap: Short,
        lastLapTime: Int,
        bestLapTime: Int,
        sessionBestLapTime: Int,
        position: Short,
        totalLaps: Short
    ): Pair<String, Boolean> {
        // Evaluate Fastest Lap (Voicing Only)
        val isBestLapValid = bestLapTime > 0 && (lap1Time <= 0 || bestLapTime != lap1Time)
        // The first lap is never called fastest.
        val isFastestVoice = completedLap > 1 && (lastLapTime < sessionBestLapTime || (isBestLapValid && lastLapTime <= bestLapTime))

        // Format lap time
        val turboTimeStr = formatLapTimeForSpeech(lastLapTime)
        // The lap time is truncated to tenths by formatLapTimeForSpeech.
        val completedStr = if (isFastestVoice) "Lap $completedLap, fastest lap! $turboTimeStr" else "Lap $completedLap, $turboTimeStr"

        // Speak position
        val positionStr = if (position > 0) "P $position" else null

        // Speak remaining laps (only if more than 1 remains, e.g. 2, 3...)
        // If on the last lap (1 to go), we just say Final lap!
        val lapsToGoStr = if (totalLaps > 0) {
            // For example, 5 total laps with lap 4 done leaves 1 and gives "Final lap!"; 0 or
            // fewer adds nothing.
            val remaining = totalLaps - completedLap
            if (remaining == 1) "Final lap!" else if (remaining > 1) "$remaining to go" else null
        } else null

        // Assemble all parts with dots in between so the TTS engine pauses naturally
        val parts = listOfNotNull(positionStr, lapsToGoStr)
        // The position and laps-to-go parts are omitted when unknown, leaving just the lap and
        // time.
        val finalMessage = if (parts.isNotEmpty()) {
            "$completedStr. ${parts.joinToString(". ")}"
        } else {
            completedStr
        }

        // The flag lets callers know whether the message claimed a fastest lap.
        return Pair(finalMessage, isFastestVoice)
    }

    /**
     * Returns the lap number a completed lap is saved under, or null to discard it. Lap 1 and
     * above pass unchanged; negative laps are dropped. Lap 0 becomes lap 1 only under the rules
     * below. For example, next lap 1, game time 95000, distance 2400 m and a 4500 m track give a
     * floor of 2250 m, so the lap is saved as 1; at 2000 m it is dropped.
     */
    internal fun resolveCompletedLapNumberForSaving(
        completedLap: Short,
        nextLap: Short,
        lastLapTime: Int,
        actualLapTime: Int,
        distance: Float,
        activeTrackLengthMeters: Float? = null
    ): Short? {
        if (completedLap >= 1) return completedLap

        // A completed lap of 0 still counts as lap 1 when the next lap is 2 or more,
        // or when the next lap is 1 and the distance covers at least half the track
        // (1 km if the track length is unknown).
        if (completedLap == 0.toShort()) {
            // This path uses the measured or game time and a fixed 500 m minimum.
            if (nextLap >= 2 && actualLapTime >= 10_000 && distance >= 500f) return 1
            // Half the track length when known, otherwise 1000 m.
            val recordableDistanceFloor = if (activeTrackLengthMeters != null && activeTrackLengthMeters > 0f) {
                activeTrackLengthMeters * 0.5f
            } else {
                1_000f
            }
            // This path needs the game's own lap time, not the measured one.
            if (nextLap == 1.toShort() && lastLapTime >= 10_000 && distance >= recordableDistanceFloor) {
                return 1
            }
        }

        return null
    }

    /**
     * Game track time at the start of the current lap, or -1 when unknown.
     */
    private var lapStartTrackTimeMs = -1

    /**
     * Returns whether to warn now and the new warned state. For example, 50 L at lap start and 30
     * L now means 20 L used and 1.5 laps left, so it warns once; the next lap returns (false,
     * true). A lap showing two or more laps left returns (false, false) and re-arms the warning.
     */
    internal fun evaluateFuelWarning(
        fuelCapacity: Float,
        currentFuel: Float,
        fuelAtStartOfLap: Float,
        isTimeTrial: Boolean,
        currentlyWarned: Boolean
    ): Pair<Boolean, Boolean> {
        // Zero or negative capacity is treated as an electric car with no fuel limit.
        val isElectric = fuelCapacity <= 0f
        val isUnlimitedOrTimeTrial = isTimeTrial || isElectric
        val fuelConsumed = fuelAtStartOfLap - currentFuel

        // Consumption of 0.05 or less, for example after a refuel, is too small to estimate from.
        return if (!isUnlimitedOrTimeTrial && fuelCapacity > 0f && fuelConsumed > 0.05f && currentFuel > 0f) {
            val lapsLeft = currentFuel / fuelConsumed
            if (lapsLeft < 2f && !currentlyWarned) {
                Pair(true, true)
            } else if (lapsLeft >= 2f) {
                Pair(false, false)
            } else {
                Pair(false, currentlyWarned)
            }
        } else if (!isUnlimitedOrTimeTrial && currentFuel < fuelAtStartOfLap) {
            // Fuel fell too little to judge, so the warned state is kept.
            Pair(false, currentlyWarned)
        } else {
            // In time trial, for electric cars, or with fuel not below the baseline, no warning
            // and the state is re-armed.
            Pair(false, false)
        }
    }

    /**
     * Returns a localized warning when any tire is above 95 and more than 60000 ms have passed
     * since the last warning, otherwise null. For example, last at 100000 and now 160000 gives a
     * gap of exactly 60000, so null; 160001 warns. With the initial last time of 0, the first hot
     * reading warns.
     */
    internal fun evaluateTireOverheatingWarning(
        tyreTempFL: Float,
        tyreTempFR: Float,
        tyreTempRL: Float,
        tyreTempRR: Float,
        voiceWarningEnabled: Boolean,
        nowMs: Long,
        lastWarningTimeMs: Long,
        language: AppLanguage = SettingsManager.getAppLanguage()
    ): String? {
        if (!voiceWarningEnabled) return null

        val isFlHot = tyreTempFL > 95f
        val isFrHot = tyreTempFR > 95f
        val isRlHot = tyreTempRL > 95f
        val isRrHot = tyreTempRR > 95f

        // No tire above the threshold, so no message.
        if (!isFlHot && !isFrHot && !isRlHot && !isRrHot) return null
        // The cooldown applies regardless of which tires are hot.
        if (nowMs - lastWarningTimeMs <= 60000L) return null

        // The hot flags are passed so the message can name the affected tires.
        return VoiceReports.getTireOverheatingWarning(isFlHot, isFrHot, isRlHot, isRrHot, language)
    }

    /**
     * Whether a lap's distance matches a full circuit. Under 800 m is rejected. With a selected
     * track of, say, 5000 m, 4500..5500 m passes. Otherwise a manual selection fails, while an
     * auto-detected track also accepts any same-venue layout within 10%. With no track, candidates
     * found near the first packet's pitstop line are tried.
     */
    internal fun isFullCircuitDistance(distance: Float, firstPacket: GTData): Boolean {
        if (distance < 800f) return false

        try {
            val allTracks = GT7TrackRepository.allTracks
            val activeId = activeTrackId
            val activeTrack = if (!activeId.isNullOrBlank()) {
                allTracks.firstOrNull { it.id == activeId }
            } else null

            if (activeTrack != null && activeTrack.lengthMeters > 0f) {
                // Within 10% of the selected track's length.
                val isMatchExactLength = distance >= activeTrack.lengthMeters * 0.9f && distance <= activeTrack.lengthMeters * 1.1f
                if (isMatchExactLength) {
                    return true
                }
                // A manual selection accepts only its own layout.
                if (isTrackManuallySelected) {
                    return false
                }

                // Otherwise accept the distance if it matches, within 10%, any layout of the same venue.
                return allTracks.any { t ->
                    t.baseId == activeTrack.baseId && t.lengthMeters > 0f && distance >= t.lengthMeters * 0.9f && distance <= t.lengthMeters * 1.1f
                }
            } else {
                // Fallback using pitstop line coordinates if no track is selected
                val candidates = GT7TrackRepository.findCandidatesByPitstopLine(
                    firstPacket.positionX, firstPacket.positionY, firstPacket.positionZ, firstPacket.rotationYaw, distance
                )
                // No candidate or an exception falls through to false.
                if (candidates.isNotEmpty()) {
                    return candidates.any { t ->
                        t.lengthMeters > 0f && distance >= t.lengthMeters * 0.9f && distance <= t.lengthMeters * 1.1f
                    }
                }
            }
        } catch (e: Exception) {
            // Logged; the lap is then not treated as a full circuit.
            logger.e(e) { "Failed to validate full lap distance" }
        }

        // Distance could not be validated, so the lap is not treated as a full circuit.
        return false
    }

    /**
     * Deletes a lap file in the background after the flush job that was current at call time. The
     * path comes from appending zero bytes to the file name, and a failure is only logged.
     */
    private fun deleteEphemeralLapFile(fileName: String) {
        if (fileName.isEmpty()) return
        // Captured now; flushes queued later belong to a new file and are not waited for.
        val pendingFlush = lastFlushJob
        CoroutineScope(Dispatchers.IO).launch {
            pendingFlush?.join()
            try {
                val filePath = appendTelemetryData(fileName, ByteArray(0))
                deleteTelemetryFile(filePath)
            } catch (e: Exception) {
                logger.e(e) { "Failed to delete ephemeral telemetry file: $fileName" }
            }
        }
    }

    /** Laps saved one after another on the same car and track, with rising lap numbers, share a stint id. */
    private var currentStintUuid: String? = null
    /**
     * Car id and resolved track name joined by "|"; a change starts a new stint.
     */
    private var currentStintKey = ""
    /**
     * Lap number of the last saved lap; a number that does not rise starts a new stint.
     */
    private var lastSavedLapNumber = 0

    /**
     * Saves a validated lap, unless lap history is disabled, in which case its file is deleted.
     * The track name comes, in priority order, from the active track, a pitstop-line candidate
     * closest in length, a start line matched against saved laps, or a distance label. The stint
     * id, pitstop reference and lap data go into one database row; any failure is logged and the
     * row is skipped.
     */
    private suspend fun saveCompletedLap(
        lapNumber: Short,
        fileName: String,
        totalBytes: Long,
        firstPacketData: GTData,
        endPacketData: GTData = firstPacketData,
        startedAtStartLine: Boolean = true,
        distance: Float,
        lastLapTime: Int,
        bestLapTime: Int,
        carId: Int
    ) {
        // Read once per save, so a change applies to the next lap.
        val isSaveAllowed = SettingsManager.saveLapHistoryEnabledFlow.first()
        if (!isSaveAllowed) {
            logger.i { "Save lap history is disabled in settings. Skipping save. Deleting ephemeral file: $fileName" }
            try {
                // Same path lookup as saving, used here only to delete the file.
                val filePath = appendTelemetryData(fileName, ByteArray(0))
                deleteTelemetryFile(filePath)
            } catch (e: Exception) {
                logger.e(e) { "Failed to delete ephemeral telemetry file when saving is disabled" }
            }
            return
        }

        try {
            logger.i { "Saving completed lap $lapNumber: $lastLapTime ms, $distance meters" }
            
            // Appending zero bytes leaves the file unchanged; the return value is used as its
            // path.
            val filePath = appendTelemetryData(fileName, ByteArray(0))
            
            val carDao = getAppDatabase().carInfoDao()
            val car = carDao.getCarById(carId)
            // Without a database entry the name falls back to the numeric car id.
            val carName = car?.name ?: "Car ID: $carId"

            val savedLapsDao = getAppDatabase().savedLapDao()

            // Check for known track based on nearby start line coordinates
            val knownTrack = savedLapsDao.findTrackNameByStartLine(
                firstPacketData.positionX,
                firstPacketData.positionZ,
                25f,
                firstPacketData.velocityX,
                firstPacketData.velocityZ,
                distance
            ) ?: savedLapsDao.findTrackNameByStartLine(
                endPacketData.positionX,
                endPacketData.positionZ,
                25f,
                endPacketData.velocityX,
                endPacketData.velocityZ,
                distance
            )

            // Candidates are tried at the first packet, then at the end packet when the first
            // finds none.
            val firstCandidates = GT7TrackRepository.findCandidatesByPitstopLine(
                firstPacketData.positionX,
                firstPacketData.positionY,
                firstPacketData.positionZ,
                firstPacketData.rotationYaw,
                distance
            )
            // Falls back to the end packet's candidates only when the first packet found none.
            val startCandidates = firstCandidates.ifEmpty {
                GT7TrackRepository.findCandidatesByPitstopLine(
                    endPacketData.positionX,
                    endPacketData.positionY,
                    endPacketData.positionZ,
                    endPacketData.rotationYaw,
                    distance
                )
            }
            // Use the end packet as the line reference when the lap did not start at the line,
            // or when only the end packet matched a pitstop line.
            val useFinishLine = !startedAtStartLine || (firstCandidates.isEmpty() && startCandidates.isNotEmpty())
            // The line reference that is saved comes from the same packet that was used for
            // matching.
            val positionX = if (useFinishLine) endPacketData.positionX else firstPacketData.positionX
            val positionZ = if (useFinishLine) endPacketData.positionZ else firstPacketData.positionZ
            val velocityX = if (useFinishLine) endPacketData.velocityX else firstPacketData.velocityX
            val velocityZ = if (useFinishLine) endPacketData.velocityZ else firstPacketData.velocityZ

            // With several candidates, pick the one whose length is closest to the lap distance.
            val lengthCandidate = when {
                // For example, candidates of 5000 m and 7000 m with a 5100 m lap pick the 5000 m
                // one.
                startCandidates.size == 1 -> startCandidates.first()
                startCandidates.size > 1 -> startCandidates.minByOrNull { abs(it.lengthMeters - distance) }
                else -> null
            }

            // The active name wins, then the closest candidate, then a saved lap's start line.
            val finalTrackName = activeTrackName ?: lengthCandidate?.nameLong ?: knownTrack

            val activeId = activeTrackId
            // With an active id its metadata is used; otherwise the candidate, or a track whose
            // long name matches.
            val activeMetadata = if (!activeId.isNullOrBlank()) {
                GT7TrackRepository.allTracks.find { it.id == activeId }
            } else {
                lengthCandidate ?: GT7TrackRepository.allTracks.find { it.nameLong.equals(finalTrackName, ignoreCase = true) }
            }

            // For example, 3456.7 m with no match becomes "Track ~3456m"; under 500 m it is
            // "Unknown Track".
            val resolvedTrackName = finalTrackName ?: activeMetadata?.nameLong
                ?: if (distance >= 500f) "Track ~${distance.toInt()}m" else "Unknown Track"

            // A new stint starts with the first lap this service saves, on a change of car or track,
            // and when the lap count starts again.
            val stintKey = "$carId|$resolvedTrackName"
            // For example, laps 2 and 3 on the same car and track share one id; a lap 1 after
            // them, or a different car, gets a new one.
            if (currentStintUuid == null || stintKey != currentStintKey || lapNumber <= lastSavedLapNumber) {
                currentStintUuid = UuidV7.generate()
            }
            // Updated after every save, so the next lap is compared with this one.
            currentStintKey = stintKey
            lastSavedLapNumber = lapNumber.toInt()

            // The saved length is the driven distance, and the pitstop fields hold the line
            // reference chosen above.
            val savedLap = SavedLapEntity(
                date = getCurrentTimeMillis(),
                carId = carId,
                carName = carName,
                trackLengthMeters = distance,
                trackName = resolvedTrackName,
                lapTimeMillis = lastLapTime,
                bestLapTimeMillis = bestLapTime,
                filePath = filePath,
                fileSize = totalBytes,
                pitstopX = positionX,
                pitstopZ = positionZ,
                pitstopVelocityX = velocityX,
                pitstopVelocityZ = velocityZ,
                lapNumber = lapNumber.toInt(),
                isTimeTrial = isTimeTrialMode,
                patchVersion = GtPatchHistoryManager.currentPatchVersion,
                stintUuid = currentStintUuid
            )

            // The row points at the lap file, which stays on disk.
            savedLapsDao.insertLap(savedLap)
        } catch (e: Exception) {
            logger.e(e) { "Failed to save lap telemetry" }
            // The success log is skipped after a failure.
            return
        }

        logger.i { "Saved lap $lapNumber to database successfully" }
    }

    companion object {
        /** Load lap packets for replay on the IO dispatcher */
        suspend fun loadLapData(lap: SavedLapEntity): List<GTData> = withContext(Dispatchers.IO) {
            // Runs the file read on the IO dispatcher, so callers on the main thread do not block.
            loadLapDataFromFile(lap)
        }
    }

    /**
     * Each message gets its own coroutine and waits its turn on radioMutex: a beep, 400 ms, then
     * speech. The message is built only after the wait, so it reflects state at playback time.
     */
    private fun playRadioMessage(messageProvider: () -> String) {
        CoroutineScope(dispatcher).launch {
            radioMutex.withLock {
                playSound(SoundType.Beep)
                delay(400)
                // Evaluated inside the lock, after the delay.
                val message = messageProvider()
                speakText(message)
            }
        }
    }

    private fun playRadioMessage(message: String) {
        // Wraps a fixed string as a provider so both overloads share the same queue.
        playRadioMessage { message }
    }

    /**
     * Formats milliseconds for speech, truncating to tenths: 125400 gives "2 minutes 5 point 4"
     * and 59999 gives "59 point 9", with no minutes part under a minute.
     */
    private fun formatLapTimeForSpeech(millis: Int): String {
        val totalSeconds = millis / 1000
        val mins = totalSeconds / 60
        val secs = totalSeconds % 60
        // Hundredths and thousandths are dropped, not rounded.
        val tenths = (millis % 1000) / 100
        val minString = if (mins > 0) "$mins minute${if (mins > 1) "s" else ""} " else ""
        return "$minString$secs point $tenths"
    }
}
