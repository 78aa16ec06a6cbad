/*
 * Maps spoken text to a voice intent after lowercasing and trimming it. While the state awaits
 * confirmation, only yes/no words count and anything else is Unknown. Otherwise keywords are
 * tested in a fixed order and the first match wins.
 */
package com.garnonex.pitcrewhub.telemetry.view

internal object IntentParser {

    fun parse(text: String, currentState: VoiceState): VoiceIntent {
        val normalized = text.lowercase().trim()

        // Blank or whitespace-only text yields Unknown whatever the state.
        if (normalized.isEmpty()) return VoiceIntent.Unknown

        return when {
            currentState is VoiceState.AwaitingConfirmation -> {
                val positiveWords = listOf("yes", "yeah", "yep", "roger", "affirmative", "do it", "confirm")
                val negativeWords = listOf("no", "nope", "cancel", "negative", "abort", "don't", "do not")
                // A word counts only as a whole word: the full text, or bounded by spaces
                when {
                    // Negative words are tested first, so text holding both, e.g. "don't do it",
                    // refuses.
                    negativeWords.any { normalized == it || normalized.startsWith("$it ") || normalized.endsWith(" $it") || normalized.contains(" $it ") } -> VoiceIntent.Confirm(false)
                    // A positive word inside a longer word, e.g. "yesterday", does not match.
                    positiveWords.any { normalized == it || normalized.startsWith("$it ") || normalized.endsWith(" $it") || normalized.contains(" $it ") } -> VoiceIntent.Confirm(true)
                    else -> VoiceIntent.Unknown
                }
            }
            normalized.contains("reset session") || normalized.contains("reset stats") -> VoiceIntent.RequestResetSession
            // Tested before fuel, so "fuel status" gives FullReport.
            normalized.contains("full report") || normalized.contains("report") || normalized.contains("summary") || normalized.contains("status") -> VoiceIntent.FullReport
            normalized.contains("average per lap") || normalized.contains("average") || normalized.contains("consumption") -> VoiceIntent.AveragePerLap
            // Tested before fuel, so "fuel to end" yields ToEnd.
            normalized.contains("to end") || normalized.contains("to finish") || normalized.contains("end") -> VoiceIntent.ToEnd
            normalized.contains("fuel") -> VoiceIntent.Fuel
            normalized.contains("tires") || normalized.contains("tyres") || normalized.contains("tire") || normalized.contains("tyre") -> VoiceIntent.Tires
            normalized.contains("delta") -> VoiceIntent.Delta
            normalized.contains("position") -> VoiceIntent.Position
            // Lap is the last keyword tested, so "lap delta" gives Delta.
            normalized.contains("lap") || normalized.contains("laps") -> VoiceIntent.Lap
            else -> VoiceIntent.Unknown
        }
    }
}
