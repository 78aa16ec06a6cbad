/*
 * Holds one imported driver record, with every column kept as optional text.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input missing any key still decodes.
 */
@Serializable
data class DriverImportRow(
    val countryCode: String? = null,
    val psnHandle: String? = null,
    val psnName: String? = null,
    val discordHandle: String? = null,
    val discordName: String? = null,
    val raceNumber: String? = null,
    val leagueNameOrId: String? = null
)
