/*
 * Submit reply that kotlinx.serialization can decode even when the JSON omits fields, because
 * every property has a default.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class SyncWorkSubmitResponse(
    val status: String = "",
    val eventId: String? = null,
    val page: Int? = null,
    val entriesSaved: Int = 0,
    val message: String? = null
)
