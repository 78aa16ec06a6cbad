/*
 * Serializable auth status reply: only status is required, and the other fields fall back to null
 * when absent.
 */
package com.garnonex.pitcrewhub

import kotlinx.serialization.Serializable

@Serializable
data class AuthStatusResponse(
    val status: String,
    val sessionToken: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
    val globalName: String? = null,
    val discordId: String? = null
)
