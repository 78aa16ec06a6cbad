/*
 * Supplies the inner content of an Add Driver button as one shared composable lambda: a 16dp plus
 * icon, a 4dp gap and a bold 13sp label, emitted into the caller's RowScope so that a row-based
 * button lays them out side by side.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is a val on an object, the lambda is built once, and every caller gets the same
 * instance.
 */
object `ComposableSingletons$DriverSelectorBarKt` {
    // Content of the Add Driver button
    internal val addDriverButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Driver",
            modifier = Modifier.size(16.dp)
        )

        Spacer(Modifier.width(4.dp))

        Text(
            text = "Add Driver",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
