/*
 * Serializable snapshot pairing a list of TimeTrialSpec events with a timestamp.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class TimeTrialsManifestCache(
    val timestamp: Long,
    val events: List<TimeTrialSpec>
)
