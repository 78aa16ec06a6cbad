/*
 * Serializable user record: username and discordId are required, while globalName and avatarUrl
 * default to null.
 */
package com.garnonex.pitcrewhub

import kotlinx.serialization.Serializable

@Serializable
data class UserValidationResponse(
    val username: String,
    val globalName: String? = null,
    val avatarUrl: String? = null,
    val discordId: String
)
