package com.garnonex.pitcrewhub.telemetry.view

object IntentParser {
    fun parse(text: String, currentState: VoiceState): VoiceIntent {
        val lower = text.lowercase().trim()
        if (lower.isEmpty()) return VoiceIntent.Unknown

        // While awaiting confirmation, only yes and no words count. Any other phrase gives Unknown
        // rather than a normal intent.
        if (currentState is VoiceState.AwaitingConfirmation) {
            val yes = listOf("yes", "yeah", "yep", "roger", "affirmative", "do it", "confirm")
            val no = listOf("no", "nope", "cancel", "negative", "abort")

            // Yes words are checked first, so a phrase holding both a yes and a no word confirms.
            return when {
                yes.any {
                    // Matches whole words only, as the full text or space-bounded, so "yesterday"
                    // does not match "yes".
                    lower == it ||
                            lower.startsWith("$it ") ||  // starts with "yes ..."
                            lower.endsWith(" $it") ||    // ends with "... yes"
                            lower.contains(" $it ")      // contains "... yes ..."
                } -> VoiceIntent.Confirm(true)

                no.any {
                    lower == it ||
                            lower.startsWith("$it ") ||
                            lower.endsWith(" $it") ||
                            lower.contains(" $it ")
                } -> VoiceIntent.Confirm(false)

                else -> VoiceIntent.Unknown
            }
        }

        // The first match wins. "average fuel" gives AveragePerLap, "fuel to end" gives ToEnd, and
        // any word containing "end" also gives ToEnd.
        return when {
            lower.contains("reset session") || lower.contains("reset stats") -> VoiceIntent.RequestResetSession
            lower.contains("average per lap") || lower.contains("average") || lower.contains("consumption") -> VoiceIntent.AveragePerLap
            lower.contains("to end") || lower.contains("to finish") || lower.contains("end") -> VoiceIntent.ToEnd
            lower.contains("fuel") -> VoiceIntent.Fuel
            lower.contains("tires") || lower.contains("tyres") || lower.contains("tire") || lower.contains("tyre") -> VoiceIntent.Tires
            lower.contains("delta") -> VoiceIntent.Delta
            lower.contains("position") -> VoiceIntent.Position
            lower.contains("lap") || lower.contains("laps") -> VoiceIntent.Lap
            else -> VoiceIntent.Unknown
        }
    }
}
