/*
 * Serializable record of a user search result with optional avatar.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchDto(
    val discordId: String,
    val globalName: String,
    val avatar: String? = null
)
