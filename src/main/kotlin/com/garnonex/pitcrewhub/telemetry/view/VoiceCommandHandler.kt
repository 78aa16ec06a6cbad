/*
 * Voice queries about the live session are answered here from telemetry this code keeps itself.
 * observe must be fed frames: it keeps the newest frame and builds a per-lap fuel burn history.
 * handle runs the parsed intent through a small state machine. A reset request moves the state to
 * awaiting confirmation, and the next Confirm intent always returns it to awaiting commands. Every
 * report reads the newest frame, and the fuel and pit window reports project laps left from the
 * average burn.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.formatDouble
import com.garnonex.pitcrewhub.i18n.AppLanguage
import com.garnonex.pitcrewhub.i18n.VoiceReports
import com.garnonex.pitcrewhub.speakText
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs

/**
 * Carries out the crew chief's voice commands: each heard text goes through [IntentParser] in the current
 * [VoiceState], and the intent's report (fuel, fuel to the end, tyres, delta, position, lap, a full report) is
 * spoken through [speak]. Resetting the session asks for a yes or no first. [observe] takes every live frame,
 * which keeps the latest frame and the fuel used per lap in this session.
 */
internal class VoiceCommandHandler(
    private val isTimeTrial: () -> Boolean = { false },
    private val language: () -> AppLanguage = { SettingsManager.getAppLanguage() },
    private val speak: (String) -> Unit = { speakText(it) },
) {
    var state: VoiceState = VoiceState.AwaitingCommand
        private set
    private var latest: GTData? = null
    private var fuelAtLapStart = -1f
    // Both fields start at -1, so the first observed frame always counts as a lap change and only
    // sets the baseline.
    private var lapOfFuelStart: Short = -1
    private val fuelPerLap = mutableListOf<Float>()

    fun observe(frame: GTData) {
        latest = frame
        // Work is done only when the lap number changes, so the fuel burned per lap is sampled
        // once per lap.
        if (frame.currentLap != lapOfFuelStart) {
            // A lap change after a full lap records the fuel it burned; a refuel (fuel went up) records nothing.
            if (lapOfFuelStart > 0 && frame.currentLap > lapOfFuelStart && fuelAtLapStart > frame.currentFuel) {
                // For example, 40.0 at the start of lap 3 and 37.5 on entering lap 4 records 2.5.
                fuelPerLap += fuelAtLapStart - frame.currentFuel
            }
            lapOfFuelStart = frame.currentLap
            fuelAtLapStart = frame.currentFuel
        }
    }

    /** Parses [text], speaks the answer and returns the intent heard. */
    fun handle(text: String): VoiceIntent {
        val intent = IntentParser.parse(text, state)
        val lang = language()
        val reply: String? = when (intent) {
            is VoiceIntent.Confirm -> {
                // Pending is null if no confirmation was awaited. The state is reset before the
                // outcome is chosen, so any yes or no ends the wait.
                val pending = (state as? VoiceState.AwaitingConfirmation)?.action
                state = VoiceState.AwaitingCommand
                when {
                    !intent.yes -> VoiceReports.getCancelledMessage(lang)
                    pending == PendingAction.RESET_SESSION -> {
                        fuelPerLap.clear()
                        // Only the fuel baseline goes back to -1, not the lap. At the next lap
                        // change -1 is not above the fuel, so that lap records nothing and only
                        // sets a new baseline.
                        fuelAtLapStart = -1f
                        VoiceReports.getSessionResetDoneMessage(lang)
                    }
                    else -> null
                }
            }
            VoiceIntent.RequestResetSession -> {
                state = VoiceState.AwaitingConfirmation(PendingAction.RESET_SESSION)
                VoiceReports.getConfirmResetSessionMessage(lang)
            }
            VoiceIntent.Unknown -> null
            else -> report(intent, latest, lang)
        }
        // A null reply, from Unknown or from a yes with nothing pending, speaks nothing, but the
        // intent is still returned.
        reply?.let(speak)
        return intent
    }

    private fun report(intent: VoiceIntent, data: GTData?, lang: AppLanguage): String {
        // Until observe has delivered a frame, or while the frame is not in a race, every report
        // gives the not-on-track message.
        if (data == null || !data.inRace) return VoiceReports.getNotOnTrackMessage(lang)
        return when (intent) {
            VoiceIntent.Fuel, VoiceIntent.AveragePerLap -> fuelReport(data, lang)
            // The pit window needs fuel history, so with none yet the plain fuel report is spoken
            // instead.
            VoiceIntent.ToEnd -> pitWindowReport(data, lang) ?: fuelReport(data, lang)
            VoiceIntent.Tires -> hottestTireReport(data, lang)
            VoiceIntent.Delta -> deltaReport(data, lang)
            VoiceIntent.Position -> VoiceReports.getPositionReport(data.currentPosition.toInt(), data.totalPositions.toInt(), lang)
            VoiceIntent.Lap -> VoiceReports.getLapReport(data.currentLap.toInt(), data.totalLaps.toInt(), lang)
            else -> listOfNotNull(
                VoiceReports.getLapReport(data.currentLap.toInt(), data.totalLaps.toInt(), lang),
                VoiceReports.getPositionReport(data.currentPosition.toInt(), data.totalPositions.toInt(), lang),
                fuelReport(data, lang),
                hottestTireReport(data, lang),
            ).joinToString(" ")
        }
    }

    // Burns of 2.0 and 2.5 average 2.25, so 9.0 fuel gives 4.0 laps. The result is null with no
    // history or with a non-positive average.
    private fun lapsOnFuel(data: GTData): Float? =
        fuelPerLap.takeIf { it.isNotEmpty() }?.average()?.toFloat()?.takeIf { it > 0f }?.let { data.currentFuel / it }

    private fun fuelReport(data: GTData, lang: AppLanguage): String {
        val isEv = data.fuelCapacity <= 0f
        // With a capacity, 30 of 60 gives 50. Without one, the raw current fuel is truncated and
        // used as the percentage.
        val battPct = if (data.fuelCapacity > 0f) (data.currentFuel / data.fuelCapacity * 100f).toInt() else data.currentFuel.toInt()
        return VoiceReports.getFuelReport(
            isEv, battPct, isTimeTrial(), formatDouble(data.currentFuel.toDouble(), 1),
            lapsOnFuel(data)?.let { formatDouble(it.toDouble(), 1) }, lang,
        ) ?: VoiceReports.getAllSystemsNominalMessage(true, lang)
    }

    private fun pitWindowReport(data: GTData, lap: AppLanguage): String? {
        val laps = lapsOnFuel(data) ?: return null
        // The current lap is counted, so lap 8 of 10 gives 3.
        val remaining = data.totalLaps - data.currentLap + 1
        return VoiceReports.getPitWindowReport(
            data.currentLap + laps.toInt(), data.currentLap.toInt(), data.totalLaps.toInt(),
            data.totalLaps > 0 && laps >= remaining, lap,
        )
    }

    private fun hottestTireReport(data: GTData, lang: AppLanguage): String {
        val temps = listOf("front left" to data.tyreTempFL, "front right" to data.tyreTempFR, "rear left" to data.tyreTempRL, "rear right" to data.tyreTempRR)
        // The list always has four entries, so maxByOrNull cannot return null here. On a tie, the
        // first entry is kept.
        val (position, temp) = temps.maxByOrNull { it.second }!!
        return VoiceReports.getHottestTireReport(position, temp.toInt(), lang)
    }

    private fun deltaReport(data: GTData, lang: AppLanguage): String {
        // A zero or negative lap time means no timed lap yet, so the nominal message is spoken
        // instead.
        if (data.bestLap <= 0 || data.lastLap <= 0) return VoiceReports.getAllSystemsNominalMessage(true, lang)
        val deltaMs = data.lastLap - data.bestLap
        // The absolute difference is converted to seconds, so -1234 ms becomes 1.234 s, with true
        // passed because the last lap beat the best.
        return VoiceReports.getDeltaReport(formatDouble(abs(deltaMs) / 1000.0, 1), deltaMs < 0, lang)
    }
}
