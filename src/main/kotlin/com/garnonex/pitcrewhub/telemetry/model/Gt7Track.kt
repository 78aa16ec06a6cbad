/*
 * Holds one track's record as decoded by kotlinx.serialization, mapping snake_case keys to
 * properties and keeping length, straight and elevation figures in both miles and meters.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only start_x, start_z and start_yaw have defaults (0f), so input without them still decodes; a
 * missing key for any other property makes decoding fail.
 */
@Serializable
data class Gt7Track(
    val id: String,
    @SerialName("base_id") val baseId: String,
    @SerialName("name_base") val nameBase: String,
    @SerialName("name_long") val nameLong: String,
    val country: String,
    @SerialName("corner_count") val cornerCount: Int,
    @SerialName("length_miles") val lengthMiles: Double,
    @SerialName("length_meters") val lengthMeters: Double,
    @SerialName("straight_miles") val straightMiles: Double,
    @SerialName("straight_meters") val straightMeters: Double,
    @SerialName("elevation_miles") val elevationMiles: Double,
    @SerialName("elevation_meters") val elevationMeters: Double,
    @SerialName("pitstop_x") val pitstopX: Float,
    @SerialName("pitstop_z") val pitstopZ: Float,
    @SerialName("pitstop_yaw") val pitstopYaw: Float,
    @SerialName("start_x") val startX: Float = 0f,
    @SerialName("start_z") val startZ: Float = 0f,
    @SerialName("start_yaw") val startYaw: Float = 0f,
)
