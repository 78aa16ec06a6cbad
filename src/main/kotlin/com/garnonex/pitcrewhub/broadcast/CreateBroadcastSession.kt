/*
 * Creates a broadcast session from the current token and room title, reporting busy state, result
 * and error through the Compose states passed in.
 */
package com.garnonex.pitcrewhub.broadcast

import androidx.compose.runtime.MutableState

internal suspend fun createBroadcastSession(
    isCreatingSession: MutableState<Boolean>,
    createError: MutableState<String?>,
    sessionToken: MutableState<String>,
    hostRoomTitle: MutableState<String>,
    createdSession: MutableState<BroadcastSessionInfo?>,
    joinRoomCode: MutableState<String>,
) {
    // Sets the busy flag and clears the previous error before the suspend call, so an old error
    // does not carry over to a new attempt.
    isCreatingSession.value = true
    createError.value = null

    val broadcastService = BroadcastTelemetryService.getInstance()
    val result: Result<BroadcastSessionInfo> = broadcastService.createSession(
        sessionToken = sessionToken.value,
        title = hostRoomTitle.value.ifBlank<String, String?> { null },
    )

    // On success, the room code is copied into joinRoomCode. On failure, createError gets the
    // error's message, or a default text when the message is null.
    result.onSuccess { session ->
        createdSession.value = session
        joinRoomCode.value = session.roomCode
    }.onFailure { error ->
        createError.value = error.message ?: "Failed to create session"
    }

    isCreatingSession.value = false
}
