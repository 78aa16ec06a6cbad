package com.garnonex.pitcrewhub.broadcast

import kotlinx.serialization.Serializable

/**
 * Broadcast session information: room code, read key, spectator and overlay links
 * and the current driver and spectator counts.
 */
@Serializable
data class BroadcastSessionInfo(
    val roomCode: String,
    val readKey: String,
    val spectatorUrl: String = "",
    val overlayTowerUrl: String = "",
    val overlayDuelUrl: String = "",
    // Fallback fields, used when the matching URL above is blank
    val wsSpectatorUrl: String? = null,
    val timingTowerOverlayUrl: String? = null,
    val duelOverlayUrl: String? = null,
    val activeDrivers: Int = 0,
    val spectatorCount: Int = 0
) {
    /** Resolves spectator URL from whichever field was populated */
    fun getEffectiveSpectatorUrl(): String = spectatorUrl.ifBlank { wsSpectatorUrl ?: "" }
    /** Resolves tower overlay URL from whichever field was populated */
    fun getEffectiveTowerUrl(): String = overlayTowerUrl.ifBlank { timingTowerOverlayUrl ?: "" }
    /** Resolves duel overlay URL from whichever field was populated */
    fun getEffectiveDuelUrl(): String = overlayDuelUrl.ifBlank { duelOverlayUrl ?: "" }
}
