package com.garnonex.pitcrewhub.telemetry.view

/**
 * Discrete things the user can ask for by voice.
 */
internal sealed interface VoiceIntent {
    /**
     * Each object is a singleton and can be matched by identity; only Confirm carries data.
     */
    object FullReport : VoiceIntent

    object AveragePerLap : VoiceIntent
    object Fuel : VoiceIntent
    object Tires : VoiceIntent
    object Delta : VoiceIntent
    object Position : VoiceIntent
    object Lap : VoiceIntent
    object ToEnd : VoiceIntent

    object RequestResetSession : VoiceIntent

    /** An affirmative or negative answer to a pending confirmation. */
    data class Confirm(val yes: Boolean) : VoiceIntent

    object Unknown : VoiceIntent
}
