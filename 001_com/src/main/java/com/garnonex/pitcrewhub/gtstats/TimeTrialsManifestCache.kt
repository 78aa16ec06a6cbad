/*
 * Pairs a timestamp with a list of time trial specs for kotlinx serialization.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
internal data class TimeTrialsManifestCache(
    val timestamp: Long,
    val events: List<TimeTrialSpec>
)
