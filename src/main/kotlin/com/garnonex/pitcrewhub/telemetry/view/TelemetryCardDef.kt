/*
 * Describes one selectable telemetry card; its category is derived from its id by
 * telemetryCardCategoryFor unless passed explicitly.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable

data class TelemetryCardDef(
    val id: String,
    val name: String,
    val description: String,
    val category: TelemetryCardCategory = telemetryCardCategoryFor(id),
    val thumbnail: @Composable () -> Unit
)
