/*
 * Serializable record of one patch release, holding its date in two fields: a String and a Long.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.Serializable

@Serializable
data class GtPatchRelease(
    val version: String,
    val releaseDateIso: String,
    val releaseTimestampMillis: Long,
    val title: String
)
