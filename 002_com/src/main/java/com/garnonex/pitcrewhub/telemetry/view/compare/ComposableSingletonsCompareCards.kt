/*
 * Holds four fixed Compose UI fragments for the compare cards: white zoom-in and zoom-out icons, a
 * 20 dp tinted close icon, and a bold white 12 sp "Close" label. Each val is built once when the
 * object is first used and captures nothing. Every reader therefore gets the same instance, with
 * the same content, on every recomposition.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCompareCards {

    // -------------------------------------------------------
    // Lambda -916303667 — zoom in icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "Zoom In", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -1838637386 — zoom out icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, "Zoom Out", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -971743287 — close dialog icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-3`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription    = "Close dialog",
            modifier              = Modifier.size(20.dp),
            tint                  = Color(0xFF94A3B8)
        )
    }

    // -------------------------------------------------------
    // Lambda 2006204576 — close button text
    // -------------------------------------------------------
    @JvmField
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Close", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}
