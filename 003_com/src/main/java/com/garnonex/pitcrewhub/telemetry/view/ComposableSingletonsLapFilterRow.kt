/*
 * Holds composable lambdas that draw the fixed labels and clear icons for filtering laps by car or
 * track and for choosing an order. None takes parameters or captures state, so each lambda is
 * built once and reused on every recomposition.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The "All Tracks" and "All Cars" labels each appear twice, once in white and once in gray, so
 * callers pick a color by choosing the field.
 */
object `ComposableSingletons$LapFilterRowKt` {
    internal val `lambda$_1537493745`: @Composable () -> Unit = {
        Text("Order By", color = Color.LightGray)
    }

    internal val `lambda$95525224`: @Composable () -> Unit = {
        Text("All Tracks", color = Color.White)
    }

    internal val `lambda$1156846639`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "Clear", tint = Color.Gray)
    }

    internal val `lambda$_375315958`: @Composable () -> Unit = {
        Text("All Cars", color = Color.Gray)
    }

    internal val `lambda$1366907883`: @Composable () -> Unit = {
        Text("Filter by Car", color = Color.LightGray)
    }

    internal val `lambda$369771615`: @Composable () -> Unit = {
        Text("All Cars", color = Color.White)
    }

    /**
     * Matches the clear icon above but is a separate instance.
     */
    internal val `lambda$896343352`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "Clear", tint = Color.Gray)
    }

    internal val `lambda$371844563`: @Composable () -> Unit = {
        Text("All Tracks", color = Color.Gray)
    }

    internal val `lambda$1826169844`: @Composable () -> Unit = {
        Text("Filter by Track", color = Color.LightGray)
    }
}
