/*
 * Serializable snapshot pairing a timestamp with active and future daily race specs.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class DailyRacesManifestCache(
    val timestamp: Long,
    val active: List<DailyRaceSpec>,
    val future: List<DailyRaceSpec>
)
