/*
 * Kotlinx-serializable record holding active and future DailyRaceSpec lists with a timestamp.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class DailyRacesManifestCache(
    val timestamp: Long,
    val active: List<DailyRaceSpec>,
    val future: List<DailyRaceSpec>
)
