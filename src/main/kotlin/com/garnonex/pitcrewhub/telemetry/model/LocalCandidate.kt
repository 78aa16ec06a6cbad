package com.garnonex.pitcrewhub.telemetry.model

/**
 * Result of matching one track against the recorded telemetry, with its overall
 * [confidence], the [matchedType] that produced it and the separate start and pit scores.
 */
data class LocalCandidate(
    val track: TrackMetadata,
    val confidence: Float,
    val bestProximity: Float,
    val matchedType: String,
    val startConfidence: Float,
    val pitConfidence: Float,
    val startScore: Float,
    val pitScore: Float,
)
