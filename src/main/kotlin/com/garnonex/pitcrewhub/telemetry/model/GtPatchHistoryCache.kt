/*
 * Serializable snapshot pairing one Long timestamp with a list of patch releases.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.Serializable

@Serializable
data class GtPatchHistoryCache(
    val timestamp: Long,
    val patches: List<GtPatchRelease>
)
