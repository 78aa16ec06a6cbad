/*
 * Supplies twelve fixed icon and text fragments for the telemetry comparison screen: the
 * configure-cards icon, the ADD CARD and ACTIVE CARDS section labels, the "No active cards"
 * empty-state text, ▲ and ▼ arrow labels, a small red remove icon, back and home icons, and a bold
 * Reset label. Each is a capture-free composable lambda stored once in a singleton object. Callers
 * therefore pass the same reference on every recomposition, and the rendered content never varies.
 * None of them takes parameters or holds state, so text, sizes and tints change only by editing
 * these vals.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Eleven of the vals are plain () -> Unit, which fits icon or label slots. Only lambda-12 takes a
 * RowScope receiver, so it must be invoked from within a row, such as a Material3 Button's content
 * block. lambda-8 and lambda-10 draw the same back icon, and lambda-9 and lambda-11 draw the same
 * home icon, yet each pair holds two distinct lambda objects. Swapping one for its twin changes
 * the reference a slot receives but not what appears. The section labels share 11 sp bold gray
 * styling, but each val sets it separately, so editing one leaves the other unchanged.
 */
internal object ComposableSingletonsTelemetryComparisonScreen {

    // -------------------------------------------------------
    // Lambda 196049359 — configure cards icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Filled.Dashboard, "Configure Cards", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda 32355782 — ADD CARD label
    // -------------------------------------------------------
    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        Text("ADD CARD", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.Gray)
    }

    // -------------------------------------------------------
    // Lambda 440247279 — ACTIVE CARDS label
    // -------------------------------------------------------
    @JvmField
    val `lambda-3`: @Composable () -> Unit = {
        Text("ACTIVE CARDS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.Gray)
    }

    // -------------------------------------------------------
    // Lambda 1867035444 — empty state text
    // -------------------------------------------------------
    @JvmField
    val `lambda-4`: @Composable () -> Unit = {
        Text("No active cards", fontSize = 13.sp, color = Color.LightGray)
    }

    // -------------------------------------------------------
    // Lambda -2000506684 — ▲ label
    // -------------------------------------------------------
    @JvmField
    val `lambda-5`: @Composable () -> Unit = {
        Text("▲", fontSize = 10.sp, color = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -107979539 — ▼ label
    // -------------------------------------------------------
    @JvmField
    val `lambda-6`: @Composable () -> Unit = {
        Text("▼", fontSize = 10.sp, color = Color.White)
    }

    // -------------------------------------------------------
    // Lambda 446679551 — remove icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-7`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Remove",
            modifier           = Modifier.size(12.dp),
            tint               = Color(0xFFEF4444)
        )
    }

    // -------------------------------------------------------
    // Lambda -127617764 — back icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-8`: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -1930259913 — home icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-9`: @Composable () -> Unit = {
        Icon(Icons.Filled.Home, "Go to Home", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -738216798 — back icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-10`: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda 13772967 — home icon
    // -------------------------------------------------------
    @JvmField
    val `lambda-11`: @Composable () -> Unit = {
        Icon(Icons.Filled.Home, "Go to Home", tint = Color.White)
    }

    // -------------------------------------------------------
    // Lambda -870315676 — Reset button text
    // -------------------------------------------------------
    @JvmField
    val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Reset", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
