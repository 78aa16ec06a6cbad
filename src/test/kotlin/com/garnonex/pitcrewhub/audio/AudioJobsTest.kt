/*
 * Tests the audio features end to end against stubs: Discord voice connection and playback,
 * crew-chief radio lines from a simulated console, shift-tone and reference-lap beeps, voice-pack
 * download, and spoken voice commands. Sounds sent to the voice channel are recorded in
 * VoiceStub.played. Tests note its size before acting, then use playsOf to wait for new entries of
 * a given sound type. ConsoleCar supplies frames stepped at 60 a second and parsed with
 * GTData.parse, so engine tests get exact frames without a network. The companion signs in once
 * and sets the voice delay to zero for every test.
 */
package com.garnonex.pitcrewhub.audio

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.SoundType
import com.garnonex.pitcrewhub.TtsModelDownloader
import com.garnonex.pitcrewhub.connectToVoiceChannel
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.discord.DiscordChannel
import com.garnonex.pitcrewhub.discord.DiscordGuild
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient
import com.garnonex.pitcrewhub.discord.FetchVoiceChannelsAction
import com.garnonex.pitcrewhub.discord.refreshGuilds
import com.garnonex.pitcrewhub.getTtsModelDirectoryPath
import com.garnonex.pitcrewhub.i18n.AppLanguage
import com.garnonex.pitcrewhub.playSound
import com.garnonex.pitcrewhub.reconnectDiscordVoice
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.speakText
import com.garnonex.pitcrewhub.telemetry.engine.ReferenceLapEngine
import com.garnonex.pitcrewhub.telemetry.engine.ShiftToneEngine
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.view.ReferenceLapFlowCollector
import com.garnonex.pitcrewhub.telemetry.view.VoiceCommandHandler
import com.garnonex.pitcrewhub.telemetry.view.VoiceIntent
import com.garnonex.pitcrewhub.telemetry.view.VoiceState
import com.garnonex.pitcrewhub.telemetry.view.loadMappedReferenceLap
import com.garnonex.pitcrewhub.telemetry.view.toggleReferenceLap
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import stubs.ConsoleCar
import stubs.ConsoleStandIn
import stubs.VoiceStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Beeps, shift tone, reference lap, crew-chief radio, voice packs and Discord voice, against the stand-ins. */
class AudioJobsTest {
    companion object {
        /**
         * Set once in start before any test runs, then used by every Discord call that needs the
         * session token.
         */
        private lateinit var token: String

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", File("target/test-home").absolutePath)
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
            token = stubs.AccountStub.issueToken()
            runBlocking {
                saveSession(token, "standin_driver", "", null, null)
                // A zero delay lets playsOf see lines promptly. The Discord test raises it to 0.4
                // s briefly and then sets it back.
                SettingsManager.saveDiscordVoiceDelay(0f)
            }
        }
    }

    private val guild = stubs.DiscordShareStub.guild
    /**
     * single fails setup unless the guild has exactly one channel of type 2, the one the Discord
     * test expects as the only voice channel.
     */
    private val channel = stubs.DiscordShareStub.channels.single { it.type == 2 }

    private suspend fun joinVoiceChannel() {
        connectToVoiceChannel(guild, channel, mutableStateOf(false), mutableStateOf(null), mutableStateOf(true))
    }

    /** Waits until the stand-in has [count] more plays of [type] than [from]; returns them. */
    private suspend fun playsOf(type: String, from: Int, count: Int = 1, timeoutMs: Long = 5_000): List<VoiceStub.Played> =
        withTimeout(timeoutMs) {
            // Only entries after index from are counted, so plays left by earlier tests are
            // ignored. withTimeout fails the test once timeoutMs has passed.
            while (VoiceStub.played.drop(from).count { it.soundType == type } < count) delay(50)
            VoiceStub.played.drop(from).filter { it.soundType == type }
        }

    /** Frames of the console stand-in's car, [seconds] long, as the service parses them. */
    private fun drive(car: ConsoleCar, seconds: Double): List<GTData> =
        (0 until (seconds * 60).toInt()).map { car.step(1.0 / 60); GTData.parse(car.packet(344, it)) }

    /** The decrypted packets of the rest of the car's current lap (a whole lap from the start line). */
    private fun lapPackets(car: ConsoleCar): List<ByteArray> {
        // Steps the car until its lap counter changes and returns the packets taken before that
        // step. Called right after a lap change, it yields one whole lap, without the frame that
        // crosses the line.
        val lap = car.lap
        val packets = mutableListOf<ByteArray>()
        while (true) {
            car.step(1.0 / 60)
            if (car.lap != lap) return packets
            packets += car.packet(344, packets.size)
        }
    }

    private fun lap(car: ConsoleCar): List<GTData> = lapPackets(car).map { GTData.parse(it) }

    @Test
    fun `Discord voice - servers, voice channels, connect, lines and beeps in the channel, reconnect to the last channel`() = runBlocking {
        val guilds = mutableStateOf(emptyList<DiscordGuild>())
        val expired = mutableStateOf(false)
        // refreshGuilds lists the guilds for the saved session, and the stub offers exactly one.
        refreshGuilds(mutableStateOf(false), mutableStateOf(null), expired, guilds)
        assertEquals(listOf(guild), guilds.value)
        val channels = mutableStateOf(emptyList<DiscordChannel>())
        // The action object is built and then invoked at once, and it must keep only the
        // voice-type channel.
        FetchVoiceChannelsAction(guilds.value.first(), mutableStateOf(token), mutableStateOf(false), channels, expired, mutableStateOf(null))()
        assertEquals(listOf(channel), channels.value, "voice channels only")

        joinVoiceChannel()
        assertEquals(VoiceStub.Connection(guild.id, channel.id), VoiceStub.connections[token])
        assertEquals(channel.id, SettingsManager.discordVoiceLastChannelIdFlow.first())
        assertEquals(guild.name, SettingsManager.discordVoiceLastGuildNameFlow.first())
        assertTrue(DiscordVoiceApiClient.sendHeartbeat(token))

        val from = VoiceStub.played.size
        // A 0.4 s delay must hold the spoken line back at least 400 ms from sentAt. The beep is
        // only checked for arrival.
        SettingsManager.saveDiscordVoiceDelay(0.4f)
        val sentAt = System.currentTimeMillis()
        speakText("Radio check")
        playSound(SoundType.Beep)
        // single also asserts that exactly one voice line has played since from.
        val line = playsOf("VOICE_CUE", from).single()
        assertEquals("Radio check", line.text)
        assertEquals(channel.id, line.channelId)
        assertTrue(line.atMs - sentAt >= 400, "the line waits for the voice delay")
        playsOf("Beep", from)
        SettingsManager.saveDiscordVoiceDelay(0f)

        // Leaving keeps the last channel; the prompt at start reconnects to it.
        DiscordVoiceApiClient.disconnectVoiceChannel(token)
        // Clearing the current channel leaves the last guild and channel ids in place, and
        // reconnectDiscordVoice reads them back.
        SettingsManager.saveDiscordVoiceChannel(null, null, null)
        assertNull(VoiceStub.connections[token])
        val showPrompt = mutableStateOf(true)
        reconnectDiscordVoice(
            mutableStateOf(SettingsManager.discordVoiceLastGuildIdFlow.first()), mutableStateOf(SettingsManager.discordVoiceLastChannelIdFlow.first()),
            mutableStateOf(guild.name), mutableStateOf(channel.name), mutableStateOf(false), showPrompt,
        )
        assertEquals(channel.id, VoiceStub.connections[token]?.channelId)
        assertEquals(channel.id, SettingsManager.discordVoiceChannelIdFlow.first())
        // A successful reconnect also hides the prompt.
        assertFalse(showPrompt.value)
    }

    @Test
    fun `crew chief - a lap on low fuel gives the lap line and box box over the radio`() = runBlocking {
        joinVoiceChannel()
        val from = VoiceStub.played.size
        val console = ConsoleStandIn(speed = 15.0).start()
        // At about 5.2 per lap, the rate the voice-command test relies on, 8 is roughly 1.5 laps,
        // below the two-lap warning level.
        console.car.fuel = 8.0
        val service = GT7TelemetryService("127.0.0.1")
        try {
            service.startListening()
            // The console sends real packets in real time, so the limit allows lap 1 to finish
            // before both lines arrive.
            val lines = playsOf("VOICE_CUE", from, count = 2, timeoutMs = 30_000)
            assertTrue(lines.any { it.text.startsWith("Lap 1, ") && it.text.endsWith("P 3. 19 to go") }, lines.toString())
            assertTrue(lines.any { it.text == "Box box. Less than two laps of fuel remaining." }, lines.toString())
            assertTrue(VoiceStub.played.drop(from).count { it.soundType == "Beep" } >= 2, "each radio line starts with a beep")
        } finally {
            service.stopListening()
            console.stop()
        }
    }

    @Test
    fun `crew chief - fuel and tyre warnings keep their thresholds and switches`() {
        val service = GT7TelemetryService("127.0.0.1")
        // 20 at lap start, 12 now: 1.5 laps left warns once; 2 laps or more re-arms; time trial and EVs never warn.
        assertEquals(true to true, service.evaluateFuelWarning(100f, 12f, 20f, false, false))
        // Already warned (last argument true): 11 left after using 8 is about 1.4 laps, so there
        // is no second warning and the state stays set.
        assertEquals(false to true, service.evaluateFuelWarning(100f, 11f, 19f, false, true))
        // 40 left after using 10 is 4 laps, at least 2, so the state clears and a later shortage
        // warns again.
        assertEquals(false to false, service.evaluateFuelWarning(100f, 40f, 50f, false, true))
        assertEquals(false to false, service.evaluateFuelWarning(100f, 12f, 20f, true, false))
        // With 0 as the first argument, the electric-car case, no warning comes at any fuel level.
        assertEquals(false to false, service.evaluateFuelWarning(0f, 12f, 20f, false, false))
        val en = AppLanguage.ENGLISH
        // Front tires at 96 and 97 warn. All four at 95 stay silent below, so a tire must be above
        // 95 to count.
        assertEquals("Warning. Both front tires are overheating.", service.evaluateTireOverheatingWarning(96f, 97f, 90f, 95f, true, 120_000, 0, en))
        // The switch turned off silences the warning even with hot fronts.
        assertNull(service.evaluateTireOverheatingWarning(96f, 97f, 90f, 95f, false, 120_000, 0, en))
        assertNull(service.evaluateTireOverheatingWarning(95f, 95f, 95f, 95f, true, 120_000, 0, en))
        // The last warning at 60 000 ms and now 120 000 ms: a gap of 60 000 ms is still too soon
        // for another.
        assertNull(service.evaluateTireOverheatingWarning(99f, 90f, 90f, 90f, true, 120_000, 60_000, en), "one warning a minute")
    }

    @Test
    fun `shift tone - the dashboard's collector asks for a beep at the car's shift point, once a gear, and none when off`() = runBlocking {
        // Clears priority state left by other tests, which could otherwise hold back the beeps.
        AudioPriorityManager.resetForTesting()
        joinVoiceChannel()
        // The first 6 s from the start line: the car pulls from 3rd to 6th gear on the straight.
        val frames = drive(ConsoleCar(), 6.0)
        suspend fun beepsWith(enabled: Boolean): List<VoiceStub.Played> {
            val from = VoiceStub.played.size
            val collector = ReferenceLapFlowCollector(
                ReferenceLapEngine(), GT7TelemetryService("127.0.0.1"), ShiftToneEngine(),
                mutableStateOf(null), mutableStateOf(true), mutableStateOf(10f), mutableStateOf(enabled),
            )
            // At about twice real time, so the engine's 400 ms cooldown sees the gears apart.
            frames.forEach { collector.emit(it); delay(8) }
            // Gives the last beep time to reach the stub before the plays are counted.
            delay(300)
            return VoiceStub.played.drop(from).filter { it.soundType == "SHIFT_BEEP" }
        }
        assertEquals(listOf(3, 6), listOf(frames.first().currentGear.toInt(), frames.last().currentGear.toInt()))
        val beeps = beepsWith(true)
        assertEquals(3, beeps.size, "one beep in each of 3rd, 4th and 5th")
        // The first beep must play at 1400 Hz.
        assertEquals(1400, beeps.first().frequencyHz)
        assertTrue(beepsWith(false).isEmpty())
    }

    @Test
    fun `shift tone - engine rules - offset, throttle, brake, cooldown and neutral`() {
        val engine = ShiftToneEngine(earlyTriggerPercentage = 0.10f)
        // Rev warning 7000 at 10% in 2nd gear: the beep comes at 6300 rpm.
        assertFalse(engine.processTelemetry(6250f, 2, 100f, revWarningRpm = 7000, timestampMs = 1_000))
        assertTrue(engine.processTelemetry(6310f, 2, 100f, revWarningRpm = 7000, timestampMs = 1_010))
        // Only 190 ms after the 2nd-gear beep and inside the 400 ms cooldown, so 3rd gear at 6900
        // stays silent.
        assertFalse(engine.processTelemetry(6900f, 3, 100f, revWarningRpm = 7000, timestampMs = 1_200), "cooldown")
        assertFalse(engine.processTelemetry(6900f, 3, 50f, revWarningRpm = 7000, timestampMs = 2_000), "off throttle")
        assertFalse(engine.processTelemetry(6900f, 3, 100f, brake = 30f, revWarningRpm = 7000, timestampMs = 2_000), "braking")
        // At 2 100 ms the cooldown has passed, with full throttle and no brake, so 3rd gear beeps.
        assertTrue(engine.processTelemetry(6900f, 3, 100f, revWarningRpm = 7000, timestampMs = 2_100))
        assertFalse(engine.processTelemetry(6950f, 3, 100f, revWarningRpm = 7000, timestampMs = 2_600), "once per gear")
        // At 2% the 4th-gear beep (0.5% later than the lower gears) comes at 6895 rpm.
        engine.earlyTriggerPercentage = 0.02f
        assertFalse(engine.processTelemetry(6850f, 4, 100f, revWarningRpm = 7000, timestampMs = 3_000))
        assertTrue(engine.processTelemetry(6900f, 4, 100f, revWarningRpm = 7000, timestampMs = 3_010))
        // A frame in gear 0 at 4 000 ms, which lets 4th gear beep a second time at 4 500 ms.
        engine.processTelemetry(0f, 0, 0f, timestampMs = 4_000)
        assertTrue(engine.processTelemetry(6900f, 4, 100f, revWarningRpm = 7000, timestampMs = 4_500), "neutral re-arms the gear")
    }

    @Test
    fun `reference lap - a lap set as reference for the track and car beeps before its braking zones`() = runBlocking {
        AudioPriorityManager.resetForTesting()
        joinVoiceChannel()
        val car = ConsoleCar()
        // The first call drives to the start line, so the second call returns one whole lap.
        lapPackets(car)
        val lapFrames = lapPackets(car)
        // The lap's packets are joined into one byte array and saved as the lap file the entity
        // points to.
        val file = saveTelemetryData("ref_test_${System.nanoTime()}.dat", lapFrames.reduce { a, b -> a + b })
        val track = "Stand-in Loop"
        val dao = getAppDatabase().savedLapDao()
        val lap = SavedLapEntity(
            date = 1L, carId = car.carId, carName = "Car ID: ${car.carId}", trackLengthMeters = 1303f, trackName = track,
            lapTimeMillis = car.lastLapMs, bestLapTimeMillis = car.lastLapMs, filePath = file, fileSize = File(file).length(), lapNumber = 2,
        ).let { it.copy(id = dao.insertLap(it)) }
        // A lap numbered 1 with an id 1000 above the saved one, which was never inserted.
        val firstLap = lap.copy(id = lap.id + 1000, lapNumber = 1)

        // Setting it: a first lap is not eligible; the eligible lap toggles on, and off again.
        SettingsManager.clearReferenceLap(track, car.carId)
        toggleReferenceLap(firstLap, mutableStateOf(SettingsManager.refLapMappingFlow.first()))
        assertNull(SettingsManager.refLapMappingFlow.first()["${track}_${car.carId}"])
        toggleReferenceLap(lap, mutableStateOf(SettingsManager.refLapMappingFlow.first()))
        val mapping = SettingsManager.refLapMappingFlow.first()
        assertEquals(lap.id, mapping["${track}_${car.carId}"])

        val engine = ReferenceLapEngine()
        // Loading needs a mapping entry for this track and car, so a track without one loads
        // nothing.
        assertFalse(loadMappedReferenceLap(engine, "Other Track", car.carId, mapping))
        assertTrue(loadMappedReferenceLap(engine, track, car.carId, mapping))
        // The engine keeps one frame for each saved packet.
        assertEquals(lapFrames.size, engine.getReferenceLapData().size)

        // Driving the next lap on the same track and car: a beep before the braking on each straight. The
        // halves of the lap (one straight each) are half a lap apart in time, as on track.
        val live = lap(car)
        val service = GT7TelemetryService("127.0.0.1").apply { activeTrackName = track }
        val from = VoiceStub.played.size
        val collector = ReferenceLapFlowCollector(
            engine, service, ShiftToneEngine(), mutableStateOf(null), mutableStateOf(true), mutableStateOf(50f), mutableStateOf(false),
        )
        live.take(live.size / 2).forEach { collector.emit(it) }
        playsOf("BRAKE_BEEP", from, count = 1)
        delay(800)
        live.drop(live.size / 2).forEach { collector.emit(it) }
        playsOf("BRAKE_BEEP", from, count = 2)

        // Another track (or the beeps switched off) gets none.
        service.activeTrackName = "Other Track"
        val from2 = VoiceStub.played.size
        lap(car).forEach { collector.emit(it) }
        delay(300)
        assertTrue(VoiceStub.played.drop(from2).none { it.soundType == "BRAKE_BEEP" })

        // Toggling the mapped lap a second time removes its mapping.
        toggleReferenceLap(lap, mutableStateOf(mapping))
        assertNull(SettingsManager.refLapMappingFlow.first()["${track}_${car.carId}"])
    }

    @Test
    fun `reference lap - engine rules - car check, pits, beeps off, one beep per zone and lap, ahead of the braking point`() {
        val car = ConsoleCar()
        lap(car)
        val ref = lap(car)
        val beeps = mutableListOf<Float>()
        val engine = ReferenceLapEngine { beeps += it }
        engine.loadReferenceLap(ref.take(5), "Loop")
        assertFalse(engine.isLoaded(), "too short")
        engine.loadReferenceLap(ref, "Loop", carId = 99)
        assertFalse(engine.isLoaded(), "frames of another car")
        engine.loadReferenceLap(ref, "Loop")
        assertTrue(engine.isLoaded())
        val live = lap(car)
        // Frames are 17 ms apart, about 60 a second, starting at base. Each run gets a base 100
        // 000 ms after the previous one, so its timing never overlaps an earlier run. The result
        // lists the frame indices at which evaluate fired.
        fun run(base: Long, change: (GTData) -> GTData = { it }, enabled: Boolean = true, track: String = "Loop", offset: Float = 50f) =
            live.indices.filter { i -> engine.evaluate(change(live[i]), enabled, offset, track, base + i * 17L) }
        assertTrue(run(0, enabled = false).isEmpty(), "beeps off")
        assertTrue(run(100_000, { it.copy(carId = 99) }).isEmpty(), "another car")
        assertTrue(run(200_000, { it.copy(flags = it.flags or 2) }).isEmpty(), "in the pits")
        assertTrue(run(300_000, track = "Other").isEmpty(), "another track")
        val zones = engine.getBrakingZones().size
        val fired = run(400_000)
        assertEquals(zones, fired.size)
        assertEquals(List(zones) { 0.9f }, beeps)
        // The braking on each straight is announced ahead: at 50% the lead is 0.75 s plus the window (60 frames here).
        val onsets = live.indices.filter { i -> i > 0 && live[i - 1].brake < 15f && live[i].brake >= 15f }
        assertEquals(2, onsets.size)
        // A beep must come 20 to 80 frames before each onset, which at 17 ms a frame is about 0.34
        // to 1.36 s ahead.
        onsets.forEach { onset -> assertTrue(fired.any { onset - it in 20..80 }, "beeps $fired, braking at $onset") }
        // A new lap re-arms the zones.
        assertEquals(zones, live.indices.count { i -> engine.evaluate(live[i].copy(currentLap = 9), true, 50f, "Loop", 600_000L + i * 17L) })
    }

    @Test
    fun `voice packs - a pack downloads from the stand-in and the neural engine speaks with it`() = runBlocking {
        val pack = TtsModelDownloader.voicePacks.first { it.id == "en_GB-alba" }
        // Deleting the pack's folder and espeak-ng-data forces a real download from the stub.
        listOf(pack.subDir, "espeak-ng-data").forEach { File(getTtsModelDirectoryPath(), it).deleteRecursively() }
        assertFalse(TtsModelDownloader.isModelDownloaded(pack))
        assertTrue(TtsModelDownloader.downloadModel(pack))
        assertTrue(TtsModelDownloader.isModelDownloaded(pack))
        // After success, progress ends at 1 and the downloading flag is set to false rather than
        // removed.
        assertEquals(1f, TtsModelDownloader.downloadProgressFlow.value[pack.id])
        assertEquals(false, TtsModelDownloader.isDownloadingFlow.value[pack.id])
        assertTrue(File(getTtsModelDirectoryPath(), "espeak-ng-data/voices/stand-in").isFile)

        // The model names the voice the engine speaks with: espeak-ng writes a WAV in that voice.
        val model = File(File(getTtsModelDirectoryPath(), pack.subDir), pack.modelFileName).absolutePath
        val config = OfflineTtsConfig.builder().setModel(
            OfflineTtsModelConfig.builder().setVits(OfflineTtsVitsModelConfig.builder().setModel(model).build()).build()
        ).build()
        // The arguments to generate are the text, speaker id 0 and speed 1.
        val wav = File.createTempFile("pack", ".wav").also { OfflineTts(config).generate("Box box", 0, 1f).save(it.absolutePath) }
        // A WAV file starts with the four bytes RIFF, and more than 1000 bytes means audio was
        // written after the header.
        assertTrue(wav.length() > 1000 && wav.readBytes().copyOfRange(0, 4).decodeToString() == "RIFF")

        // A pack whose files the host doesn't have fails and keeps nothing half-marked.
        val missing = pack.copy(id = "missing", modelUrl = "https://models.example/none/resolve/main/none.onnx", subDir = "missing")
        assertFalse(TtsModelDownloader.downloadModel(missing))
        assertFalse(TtsModelDownloader.isModelDownloaded(missing))
        // The downloading flag also ends as false after a failed download.
        assertEquals(false, TtsModelDownloader.isDownloadingFlow.value["missing"])
    }

    @Test
    fun `voice commands - the crew chief answers a spoken question over the radio`() = runBlocking {
        joinVoiceChannel()
        val car = ConsoleCar()
        val handler = VoiceCommandHandler(language = { AppLanguage.ENGLISH })
        // A full lap first, so the handler can estimate fuel per lap, then 5 s into the next lap.
        lap(car).forEach(handler::observe)
        drive(car, 5.0).forEach(handler::observe)
        val from = VoiceStub.played.size
        assertEquals(VoiceIntent.Fuel, handler.handle("how much fuel do I have"))
        // The car burns about 5.2 per lap: a little under 95 left is about 18 laps.
        val line = playsOf("VOICE_CUE", from).single().text
        assertTrue(Regex("Fuel 9[0-9]\\.[0-9] liters, 1[78]\\.[0-9] laps remaining\\.").matches(line), line)
    }

    @Test
    fun `voice commands - reports, and the session reset waits for a yes`() {
        val spoken = mutableListOf<String>()
        val handler = VoiceCommandHandler(language = { AppLanguage.ENGLISH }, speak = { spoken += it })
        assertEquals(VoiceIntent.Position, handler.handle("position"))
        assertEquals("Not on track", spoken.last(), "no frame yet")
        val car = ConsoleCar()
        drive(car, 3.0).forEach(handler::observe)
        handler.handle("what position")
        assertEquals("Position 3 of 8 cars.", spoken.last())
        handler.handle("lap")
        assertEquals("Lap 1 of 20, 19 laps to finish.", spoken.last())
        handler.handle("tyres")
        assertTrue(spoken.last().startsWith("Hottest tire is front right at "), spoken.last())
        handler.handle("fuel")
        assertTrue(spoken.last().matches(Regex("Fuel 9[0-9]\\.[0-9] liters\\.")), "no laps estimate before a full lap: ${spoken.last()}")
        val count = spoken.size
        assertEquals(VoiceIntent.Unknown, handler.handle("hello there"))
        assertEquals(count, spoken.size, "nothing said to what isn't understood")

        assertEquals(VoiceIntent.RequestResetSession, handler.handle("reset session"))
        assertEquals("Confirm reset session stats?", spoken.last())
        // After a reset request, the handler waits for a yes or a no before doing anything.
        assertTrue(handler.state is VoiceState.AwaitingConfirmation)
        assertEquals(VoiceIntent.Confirm(false), handler.handle("no"))
        assertEquals("Cancelled.", spoken.last())
        handler.handle("reset session")
        assertEquals(VoiceIntent.Confirm(false), handler.handle("don't do it"), "a refusal ending in a yes phrase")
        handler.handle("reset stats")
        // "reset stats" also asks for confirmation, and "yes do it" confirms, resets and returns
        // to AwaitingCommand.
        assertEquals(VoiceIntent.Confirm(true), handler.handle("yes do it"))
        assertEquals("Copy. Session stats reset.", spoken.last())
        assertEquals(VoiceState.AwaitingCommand, handler.state)
    }

    @Test
    fun `local sounds - no beep while the crew chief speaks`() {
        AudioPriorityManager.resetForTesting()
        // A brake beep sets isBeepActive until the state is reset.
        AudioPriorityManager.onBrakeBeep(0.8f, 150)
        assertTrue(AudioPriorityManager.isBeepActive)
        AudioPriorityManager.resetForTesting()
        AudioPriorityManager.setVoiceReporting(true)
        // While voice reporting is on, a shift beep does not start.
        AudioPriorityManager.onShiftBeep(1400, 80, 0.9f)
        assertFalse(AudioPriorityManager.isBeepActive)
        AudioPriorityManager.resetForTesting()
    }
}
