package com.garnonex.pitcrewhub.broadcast

import kotlinx.serialization.Serializable

/**
 * Status of a broadcast session for a room.
 */
@Serializable
data class BroadcastSessionStatus(
  val roomCode: String,
  val active: Boolean = true,
  val connectedDrivers: Int = 0,
  val connectedSpectators: Int = 0,
  val createdAtMs: Long = 0,
  val lastActivityMs: Long = 0,
  val spectatorUrl: String? = null,
  val timingTowerOverlayUrl: String? = null,
  val duelOverlayUrl: String? = null,
) {
  /** Overlay URL for the timing tower.
   *  Uses the stored URL when it is not blank; falls back to the default host. */
  val effectiveTowerUrl: String
    get() = timingTowerOverlayUrl?.takeIf { it.isNotBlank() }
      ?: "https://broadcast-host.example/overlay/tower.html?room=$roomCode"

  /** Overlay URL for the duel view, with the same fallback as the timing tower. */
  val effectiveDuelUrl: String
    get() = duelOverlayUrl?.takeIf { it.isNotBlank() }
      ?: "https://broadcast-host.example/overlay/duel.html?room=$roomCode"
}
