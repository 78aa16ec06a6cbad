/*
 * Serializable record pairing an id and name with card strings.
 */
package com.garnonex.pitcrewhub

import kotlinx.serialization.Serializable

/**
 * Decoding without a timestamp yields zero, via its default.
 */
@Serializable
data class SavedReplayLayout(
    val id: String,
    val name: String,
    val cards: List<String>,
    val timestamp: Long = 0
)
