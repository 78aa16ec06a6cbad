package com.garnonex.pitcrewhub.telemetry.view

/** The states of the voice assistant. */
internal sealed interface VoiceState {
    /**
     * Objects match by identity; AwaitingConfirmation is a data class, so equality follows its
     * action's equals.
     */
    object Idle : VoiceState

    /** Listening for the next command. */
    object AwaitingCommand : VoiceState

    /**
     * A command is waiting for confirmation. Carries the [PendingAction] it concerns.
     */
    data class AwaitingConfirmation(val action: PendingAction) : VoiceState

    object Reporting : VoiceState

    object NotOnTrack : VoiceState

    object Cooldown : VoiceState
}
