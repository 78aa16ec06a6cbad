/*
 * Checks the dashboard's jobs end to end, using a simulated console car and a headless Compose
 * scene. The live-stream test feeds each simulated packet to TelemetryPacketCollector and then to
 * DashboardLapState. Both share the fuel state and the trace map, and the laps they produce go to
 * resolveStintDeltaReference. The other tests cover the expired-session path of
 * DrTelemetryCardState, a slider drag in PerfectTiresOverlayCard, regroupLayout's card grouping
 * and the per-day stint counter kept by SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garnonex.pitcrewhub.DashboardLayoutMode
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.getFormattedDateString
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyAuthTargetTab
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.telemetry.engine.StintBehaviorState
import com.garnonex.pitcrewhub.telemetry.engine.StintFuelShiftTracker
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import stubs.CONSOLE_LAP_LENGTH
import stubs.ConsoleCar
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DashboardJobsTest {
    /**
     * Points the app's home at a fresh temp folder before any database or settings are opened. The
     * null check means the first test instance in the JVM picks the folder, and every later
     * instance, of this class or the others, reuses it.
     */
    init {
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun liveStreamFeedsTheCardsLapsTracesShiftsAndDeltaReference() = runBlocking {
        val tracker = StintFuelShiftTracker()
        val trackMap = TrackMapState()
        val traces = mutableMapOf<Int, List<LapDistancePoint>>()
        val lapDistance = mutableStateOf(0f)
        val fuel = mutableStateOf<List<Float>>(emptyList())
        val gearHistory = GearHistoryBuffer()
        // The collector gets the same tracker, track map, gear buffer, trace map and fuel state
        // that the lap state and the assertions read, so every step of the test looks at one
        // stint.
        val collector = TelemetryPacketCollector(
            tracker, InputHistoryBuffer(), gearHistory, trackMap, traces, mutableListOf(), mutableMapOf(),
            mutableStateOf(1), mutableStateOf(false), fuel, mutableStateOf(setOf("gear_history", "track_map")),
            mutableStateOf(0), mutableStateOf(0), mutableStateOf(-1), mutableStateOf(0f), mutableStateOf(0f), lapDistance,
            mutableStateOf(0f), mutableStateOf(null), mutableStateOf(null), mutableStateOf(0), mutableStateOf(null),
            mutableStateOf(0L), mutableStateOf(0), mutableStateOf(0), mutableStateOf(true)
        )
        val laps = mutableStateListOf<CompletedLapEntry>()
        val lapState = DashboardLapState()
        val car = ConsoleCar()
        var id = 0
        var packet: GTData? = null
        // Steps the car at 60 Hz until it starts lap 4, so laps 1 to 3 are complete. Each packet
        // goes to the collector first and then to the lap state.
        while (car.lap < 4) {
            car.step(1.0 / 60)
            packet = GTData.parse(car.packet(344, id++))
            collector.emit(packet)
            lapState.onPacket(packet, laps, fuel, traces, 1, false, null, "Loop")
        }
        // Laps 1 to 3 are done, newest first, each with the game's lap time and its driven trace.
        assertEquals(listOf(3, 2, 1), laps.map { it.lapNumber })
        assertTrue(laps.all { it.lapTimeMillis in 30_000..50_000 })
        // The newest lap's trace must end within 5% of the simulated lap length, so it covers
        // nearly the whole lap.
        assertEquals(CONSOLE_LAP_LENGTH, laps[0].lapTrace.last().distanceMeters.toDouble(), CONSOLE_LAP_LENGTH * 0.05)
        // Three fuel entries, as many as the completed laps.
        assertEquals(3, fuel.value.size)
        assertTrue(tracker.stats.totalShifts > 0)
        assertTrue(tracker.stats.behaviorState != StintBehaviorState.CALCULATING)
        assertTrue(gearHistory.size > 0)
        // The delta cards compare against the best clean lap after the out lap, with its trace.
        val ref = resolveStintDeltaReference(laps, 1, false, Int.MAX_VALUE, emptyList(), currentLap = 4, udpBestLap = packet!!.bestLap)
        // Lap 1 is the out lap, so the expected best comes only from laps 2 and 3.
        val best = laps.filter { it.lapNumber >= 2 }.minBy { it.lapTimeMillis }
        assertEquals(best.lapTimeMillis, ref.bestLapTimeMs)
        assertEquals(best.lapNumber, ref.bestLapNumber)
        assertTrue(ref.bestTrace.size > 100)
        // With no lap that counts yet, the game's best lap is the reference, on the live trace.
        val gameBest = resolveStintDeltaReference(emptyList(), 1, false, Int.MAX_VALUE, laps[0].lapTrace, currentLap = 4, udpBestLap = 95_000)
        assertEquals(95_000, gameBest.bestLapTimeMs)
    }

    @Test
    fun driverRatingRefreshWithAnExpiredSessionAsksForATokenUpdate() = runBlocking {
        val auth = SonyAuthService()
        // The expiry is a Unix time in seconds, one minute in the past, so the stored session has
        // already run out when refresh runs.
        auth.saveRawCredentials("3477001", "tok-ace-7f3a", System.currentTimeMillis() / 1000 - 60)
        var updateOn: SonyAuthTargetTab? = null
        lateinit var state: DrTelemetryCardState
        // coroutineScope returns only after every coroutine launched in it has finished, so
        // whatever refresh starts on the state's scope is done before the dialog is checked.
        coroutineScope {
            state = DrTelemetryCardState(this, auth, DriverManagementService(auth)) { updateOn = it }
            state.refresh()
        }
        assertEquals(true, state.tokenExpiredDialog?.isExpired)
        // Asking for an update reports the cookie tab through the callback given to the state.
        state.requestTokenUpdate()
        assertEquals(SonyAuthTargetTab.COOKIE, updateOn)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun perfectTyresSliderStillScalesTheTyresInADragAfterASavedOne() {
        val scene = ImageComposeScene(400, 300) { PerfectTiresOverlayCard(data = null) }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Each frame uses the wall clock followed by a 20 ms pause, so time-based work can advance
        // between renders.
        fun frames(n: Int) = repeat(n) { scene.render(System.nanoTime()); Thread.sleep(20) }
        // Returns the bounds of the first node whose text is exactly the given string; first
        // throws if nothing matches.
        fun shown(text: String) = scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }
            .first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text } }.boundsInRoot
        // Presses, then moves in five equal steps with two frames after each. The release is left
        // to the caller so a check can run mid-drag.
        fun drag(fromY: Float, toY: Float, x: Float) {
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, fromY))
            for (i in 1..5) { scene.sendPointerEvent(PointerEventType.Move, Offset(x, fromY + (toY - fromY) * i / 5)); frames(2) }
        }
        try {
            frames(20)
            val slider = shown("T")
            // The slider is found by its T label. The first drag runs from 4 px above its bottom
            // edge to 20 px below its top edge.
            drag(slider.bottom - 4, slider.top + 20, slider.center.x)
            scene.sendPointerEvent(PointerEventType.Release, Offset(slider.center.x, slider.top + 20))
            frames(50) // the wheel scale is saved and read back
            // Bounds of the tyre readout before the second drag; the assertion expects the drag to
            // change them.
            val tyreBefore = shown("--")
            drag(slider.top + 20, slider.bottom - 4, slider.center.x)
            assertTrue(shown("--") != tyreBefore, "the tyres follow the second drag")
            scene.sendPointerEvent(PointerEventType.Release, Offset(slider.center.x, slider.bottom - 4))
        } finally {
            // Runs even when a lookup or assertion throws, so the scene is always closed.
            scene.close()
        }
    }

    @Test
    fun layoutIsRegroupedIntoRowsOfThreeOrEvenColumns() {
        val cards = listOf("a", "b", "c", "d", "e", "f", "g")
        // Seven cards: ROWS takes them three at a time (3, 3, 1), TWO_COLUMNS makes columns of 4
        // and 3, THREE_COLUMNS makes three groups, and no cards give no groups.
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d", "e", "f"), listOf("g")), regroupLayout(cards, DashboardLayoutMode.ROWS))
        assertEquals(listOf(listOf("a", "b", "c", "d"), listOf("e", "f", "g")), regroupLayout(cards, DashboardLayoutMode.TWO_COLUMNS))
        assertEquals(3, regroupLayout(cards, DashboardLayoutMode.THREE_COLUMNS).size)
        assertEquals(emptyList(), regroupLayout(emptyList(), DashboardLayoutMode.TWO_COLUMNS))
    }

    @Test
    fun eachDashboardOpeningStartsTheDaysNextStint() = runBlocking {
        val stint = mutableStateOf(0)
        // A count of 4 saved under a past day, so the first opening must start over at 1.
        SettingsManager.saveDailyStintInfo(4, "2020-01-01")
        startDailyStint(stint)
        // Another day's count is not carried on; the same day's is.
        assertEquals(1, stint.value)
        startDailyStint(stint)
        assertEquals(2, stint.value)
        // The saved pair is now the count 2 with today's formatted date.
        assertEquals(2 to getFormattedDateString(getCurrentTimeMillis()), SettingsManager.getDailyStintInfo())
    }
}
