/*
 * Holds one fixed composable lambda that draws an 11 dp book icon described as a gear range
 * reference guide, built once and reused on every recomposition.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$GearHistoryCardKt` {
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    internal val gearGuideIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = "Gear Range Reference Guide", tint = Color(0xFF38BDF8), modifier = Modifier.size(11.dp))
    }
}
