package com.garnonex.pitcrewhub.telemetry.view

/**
 * Local UI state for the voice session.
 */
sealed interface VoiceState {
	object Idle : VoiceState
	object AwaitingCommand : VoiceState
	/**
	 * The only state carrying data, the PendingAction held for confirmation.
	 */
	data class AwaitingConfirmation(val action: PendingAction) : VoiceState
	object Cooldown : VoiceState
}
