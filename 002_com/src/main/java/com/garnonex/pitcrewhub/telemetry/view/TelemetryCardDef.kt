/*
 * Pairs a card's id, name and description with a composable that draws its thumbnail.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable

data class TelemetryCardDef(
    val id: String,
    val name: String,
    val description: String,
    val thumbnail: @Composable () -> Unit
)
