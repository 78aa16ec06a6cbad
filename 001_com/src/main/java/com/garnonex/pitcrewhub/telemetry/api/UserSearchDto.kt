/*
 * Serializable user record: decoding needs discordId and globalName, while avatar may be missing
 * or null.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchDto(
    val discordId: String,
    val globalName: String,
    val avatar: String? = null,
)
