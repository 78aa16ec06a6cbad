/*
 * Serializable holder of import counts and warning messages, each defaulting to zero or empty.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverBatchImportResult(
    val totalProcessed: Int = 0,
    val createdCount: Int = 0,
    val updatedCount: Int = 0,
    val linkedCount: Int = 0,
    val warnings: List<String> = emptyList()
)
