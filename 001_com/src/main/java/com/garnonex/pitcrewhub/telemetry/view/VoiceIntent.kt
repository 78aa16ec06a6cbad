/*
 * Lists the voice intents as a sealed set, so a `when` over them can be exhaustive; only Confirm
 * carries data, a yes/no flag.
 */
package com.garnonex.pitcrewhub.telemetry.view

/**
 * High-level voice intents.
 */
sealed interface VoiceIntent {
	object AveragePerLap : VoiceIntent

	object ToEnd : VoiceIntent
	object Fuel : VoiceIntent
	object Tires : VoiceIntent
	object Delta : VoiceIntent
	object Position : VoiceIntent
	object Lap : VoiceIntent
	object RequestResetSession : VoiceIntent
	data class Confirm(val yes: Boolean) : VoiceIntent
	object Unknown : VoiceIntent
}
