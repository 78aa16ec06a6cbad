/*
 * Holds fixed, argument-free composable lambdas that draw the icons and small labels used by the
 * telemetry replay screen's controls. Each private value is created once, when the object is first
 * loaded, and a matching internal property with a backtick name returns it, so every read gets the
 * same lambda instance. None of the lambdas reads state or parameters, so any of them draws
 * identical content wherever and however often it is placed.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Suppress silences the class-naming inspection, which would otherwise flag the dollar sign inside
 * the backticked object name.
 */
@Suppress("ClassName")
internal object `ComposableSingletons$TelemetryReplayScreenKt` {

    /**
     * The second argument is the content description that accessibility services announce for the
     * icon.
     */
    private val lambda62232458: @Composable () -> Unit = {
        Icon(Icons.Default.Dashboard, "Configure Cards", tint = Color.White)
    }

    private val lambda_160523533: @Composable () -> Unit = {
        Text("ADD CARD", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    private val lambda1122247018: @Composable () -> Unit = {
        Text("ACTIVE CARDS", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The ▲ and ▼ glyphs are drawn as plain text, at 10.sp, smaller than the 11.sp section
     * headings above.
     */
    private val lambda_769727398: @Composable () -> Unit = {
        Text("▲", color = Color.White, fontSize = 10.sp)
    }

    private val lambda2022327697: @Composable () -> Unit = {
        Text("▼", color = Color.White, fontSize = 10.sp)
    }

    /**
     * Color(0xFFEF4444) is an ARGB literal whose 0xFF top byte makes it fully opaque, and
     * size(12.dp) shrinks the icon below the usual 24.dp icon size.
     */
    private val lambda1120353087: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Remove", modifier = Modifier.size(12.dp), tint = Color(0xFFEF4444),)
    }

    /**
     * At 13.sp this label is larger than the 11.sp headings, and its ARGB colour is fully opaque.
     */
    private val lambda534855275: @Composable () -> Unit = {
        Text("Reset to Default", color = Color(0xFF38BDF8), fontSize = 13.sp)
    }

    private val lambda805592950: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
    }

    private val lambda1153342459: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Go to Home", tint = Color.White)
    }

    /**
     * Draws the same Back icon as an earlier value but is a separate instance, so the two are
     * equal in output yet not the same reference.
     */
    private val lambda_1971971792: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
    }

    private val lambda_1081522293: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Go to Home", tint = Color.White)
    }

    /**
     * Icons.Filled is the set that Icons.Default points to, so these zoom icons share the style of
     * the others.
     */
    private val lambda1381098552: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "Zoom In", tint = Color.White)
    }

    private val lambda973018337: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, "Zoom Out", tint = Color.White)
    }

    /**
     * Each getter returns its private value unchanged, so repeated reads give one reference;
     * backticks make the dollar-sign names legal identifiers.
     */
    internal val `lambda$62232458`: @Composable () -> Unit
        get() = lambda62232458

    internal val `lambda$-160523533`: @Composable () -> Unit
        get() = lambda_160523533

    internal val `lambda$1122247018`: @Composable () -> Unit
        get() = lambda1122247018

    internal val `lambda$-769727398`: @Composable () -> Unit
        get() = lambda_769727398

    internal val `lambda$2022327697`: @Composable () -> Unit
        get() = lambda2022327697

    internal val `lambda$1120353087`: @Composable () -> Unit
        get() = lambda1120353087

    internal val `lambda$534855275`: @Composable () -> Unit
        get() = lambda534855275

    internal val `lambda$805592950`: @Composable () -> Unit
        get() = lambda805592950

    internal val `lambda$1153342459`: @Composable () -> Unit
        get() = lambda1153342459

    internal val `lambda$-1971971792`: @Composable () -> Unit
        get() = lambda_1971971792

    internal val `lambda$-1081522293`: @Composable () -> Unit
        get() = lambda_1081522293

    internal val `lambda$1381098552`: @Composable () -> Unit
        get() = lambda1381098552

    /**
     * As with every getter here, internal limits access to the same module.
     */
    internal val `lambda$973018337`: @Composable () -> Unit
        get() = lambda973018337
}
