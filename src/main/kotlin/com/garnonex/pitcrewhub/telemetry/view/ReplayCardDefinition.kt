/*
 * Describes one replay card by its lookup id, display name and short description.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class ReplayCardDefinition(
    val id: String,
    val name: String,
    val description: String
)
