/*
 * Holds one track's descriptive data and reference poses for kotlinx.serialization, with
 * SerialName mapping each camelCase property to a snake_case key. Lengths come as separate miles
 * and meters fields that nothing here converts between. The pitstop, start and tt groups each
 * carry x, y, z plus pitch, yaw and roll.
 */
package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The twelve properties without defaults must be present when decoding, or decoding fails. Missing
 * pose values fall back to 0f, flags to 0, timeOnTrack to the string "0" and isPrimaryLayout to
 * true, so an absent pose looks the same as one at the origin.
 */
@Serializable
data class TrackMetadata(
    val id: String,
    @SerialName("base_id") val baseId: String,
    @SerialName("name_base") val nameBase: String,
    @SerialName("name_long") val nameLong: String,
    val country: String,
    @SerialName("corner_count") val cornerCount: Int,
    @SerialName("length_miles") val lengthMiles: Float,
    @SerialName("length_meters") val lengthMeters: Float,
    @SerialName("straight_miles") val straightMiles: Float,
    @SerialName("straight_meters") val straightMeters: Float,
    @SerialName("elevation_miles") val elevationMiles: Float,
    @SerialName("elevation_meters") val elevationMeters: Float,
    @SerialName("pitstop_x") val pitstopX: Float = 0f,
    @SerialName("pitstop_y") val pitstopY: Float = 0f,
    @SerialName("pitstop_z") val pitstopZ: Float = 0f,
    @SerialName("pitstop_pitch") val pitstopPitch: Float = 0f,
    @SerialName("pitstop_yaw") val pitstopYaw: Float = 0f,
    @SerialName("pitstop_roll") val pitstopRoll: Float = 0f,
    @SerialName("start_x") val startX: Float = 0f,
    @SerialName("start_y") val startY: Float = 0f,
    @SerialName("start_z") val startZ: Float = 0f,
    @SerialName("start_pitch") val startPitch: Float = 0f,
    @SerialName("start_yaw") val startYaw: Float = 0f,
    @SerialName("start_roll") val startRoll: Float = 0f,
    @SerialName("tt_x") val ttX: Float = 0f,
    @SerialName("tt_y") val ttY: Float = 0f,
    @SerialName("tt_z") val ttZ: Float = 0f,
    @SerialName("tt_pitch") val ttPitch: Float = 0f,
    @SerialName("tt_yaw") val ttYaw: Float = 0f,
    @SerialName("tt_roll") val ttRoll: Float = 0f,
    val flags: Int = 0,
    @SerialName("time_on_track") val timeOnTrack: String = "0",
    @SerialName("is_primary_layout") val isPrimaryLayout: Boolean = true
)
