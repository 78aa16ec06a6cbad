/*
 * Maps a spoken phrase to a VoiceIntent by keyword matching. While the state is
 * AwaitingConfirmation it looks only for yes or no words; otherwise it tests command keywords in a
 * fixed order, and the first match wins.
 */
package com.garnonex.pitcrewhub.telemetry.view

object IntentParser {
    fun parse(text: String, currentState: VoiceState): VoiceIntent {
        // Lowercasing and trimming make the checks case-blind; blank input gives Unknown before
        // the state is looked at.
        val lower = text.lowercase().trim()
        if (lower.isEmpty()) return VoiceIntent.Unknown

        if (currentState is VoiceState.AwaitingConfirmation) {
            val yes = listOf("yes", "yeah", "yep", "roger", "affirmative", "do it", "confirm")
            val no = listOf("no", "nope", "cancel", "negative", "abort", "don't", "do not")

            // No words are checked first, so a phrase holding both, such as "don't do it", refuses.
            return when {
                no.any {
                    // Matches whole words only, as the full text or space-bounded, so "nothing"
                    // does not match "no".
                    lower == it ||
                            lower.startsWith("$it ") ||  // starts with "no ..."
                            lower.endsWith(" $it") ||    // ends with "... no"
                            lower.contains(" $it ")      // contains "... no ..."
                } -> VoiceIntent.Confirm(false)

                yes.any {
                    lower == it ||
                            lower.startsWith("$it ") ||
                            lower.endsWith(" $it") ||
                            lower.contains(" $it ")
                } -> VoiceIntent.Confirm(true)

                else -> VoiceIntent.Unknown
            }
        }

        // Order matters: earlier checks catch phrases that also hold later keywords, e.g. "fuel to
        // end" gives ToEnd, not Fuel.
        return when {
            lower.contains("reset session") || lower.contains("reset stats") -> VoiceIntent.RequestResetSession
            lower.contains("average per lap") || lower.contains("average") || lower.contains("consumption") -> VoiceIntent.AveragePerLap
            lower.contains("to end") || lower.contains("to finish") || lower.contains("end") -> VoiceIntent.ToEnd
            lower.contains("fuel") -> VoiceIntent.Fuel
            // Unlike the confirmation words, these checks are plain substrings, so "tyre" also
            // matches "tyres".
            lower.contains("tires") || lower.contains("tyres") || lower.contains("tire") || lower.contains("tyre") -> VoiceIntent.Tires
            lower.contains("delta") -> VoiceIntent.Delta
            lower.contains("position") -> VoiceIntent.Position
            // Reached only when no earlier keyword matched, so "laps to end" gives ToEnd and "fuel
            // per lap" gives Fuel.
            lower.contains("lap") || lower.contains("laps") -> VoiceIntent.Lap
            else -> VoiceIntent.Unknown
        }
    }
}
