/*
 * Request body for a new broadcast session, with a 20-driver default.
 */
package com.garnonex.pitcrewhub.broadcast

import kotlinx.serialization.Serializable

@Serializable
data class CreateBroadcastSessionRequest(
    val title: String? = null,
    val maxDrivers: Int = 20
)
