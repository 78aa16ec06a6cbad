package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Request to record event registrations.
 */
@Serializable
data class EventRegistrationRequest(
    val taskId: String? = null,
    val events: List<BackendEventDto>
)
