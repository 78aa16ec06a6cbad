/*
 * Models the broadcast stream as one of four states: idle, connecting to a room, live with frame
 * and spectator counters, or failed with a message.
 */
package com.garnonex.pitcrewhub.broadcast

/**
 * High-level state for broadcast streaming.
 */
sealed class BroadcastStreamState {
    data object Idle : BroadcastStreamState()
    data class Connecting(val roomCode: String) : BroadcastStreamState()
    data class Live(
        val roomCode: String,
        val driverIndex: Int,
        val framesSent: Long = 0,
        val spectatorCount: Int = 0
    ) : BroadcastStreamState()
    data class Error(val message: String) : BroadcastStreamState()
}
