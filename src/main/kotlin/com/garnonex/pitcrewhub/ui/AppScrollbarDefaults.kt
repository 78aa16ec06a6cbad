/*
 * Supplies the app's scrollbar look: a thin rounded bar, faint white at rest and sky blue on
 * hover.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppScrollbarDefaults {
    val thickness: Dp = 6.dp
    val shape = RoundedCornerShape(3.dp)
    val unhoverColor = Color.White.copy(alpha = 0.20f)
    val hoverColor = Color(0xFF38BDF8).copy(alpha = 0.85f)

    @Composable
    fun style(): ScrollbarStyle {
        // Starts from the platform default style, so the fields not overridden here keep their
        // default values.
        return androidx.compose.foundation.defaultScrollbarStyle().copy(
            thickness = thickness,
            shape = shape,
            unhoverColor = unhoverColor,
            hoverColor = hoverColor,
        )
    }
}
