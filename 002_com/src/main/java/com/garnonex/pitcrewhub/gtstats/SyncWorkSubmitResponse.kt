/*
 * Models a sync-work submit response decoded by kotlinx.serialization.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below, so status and entriesSaved are never null.
 */
@Serializable
data class SyncWorkSubmitResponse(
    val status: String = "",
    val eventId: String? = null,
    val page: Int? = null,
    val entriesSaved: Int = 0,
    val message: String? = null,
)
