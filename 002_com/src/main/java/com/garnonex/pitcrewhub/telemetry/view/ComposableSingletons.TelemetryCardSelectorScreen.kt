/*
 * Holds ready-made composable content for the telemetry card selector screen as values in one
 * object: twenty-three card preview thumbnails, two copies of the top bar's title, back icon and
 * home icon, and a "Dismiss" label for a button row. Each value is a lambda created once when the
 * object initialises, so every caller gets the same lambda instance rather than a new one on each
 * recomposition. None of them take parameters or read state, so their output never varies.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas for the telemetry card selector: card thumbnails, top bar content and dialog button text.
internal object `ComposableSingletons$TelemetryCardSelectorScreenKt` {
    /**
     * The thumbnail values from here through the time trial one take no arguments and each calls
     * exactly one thumbnail composable. This lets a card entry carry its preview as a plain value
     * without knowing how it is drawn.
     */
    internal val `lambda$-1285836744`: @Composable () -> Unit = {
            SpeedometerThumbnail()
        }
    internal val `lambda$1405126679`: @Composable () -> Unit = {
            SessionStatsThumbnail()
        }
    internal val `lambda$-198877194`: @Composable () -> Unit = {
            FuelThumbnail()
        }
    internal val `lambda$-1802881067`: @Composable () -> Unit = {
            FuelStrategyThumbnail()
        }
    internal val `lambda$920031865`: @Composable () -> Unit = {
            GearRpmThumbnail()
        }
    internal val `lambda$1365569176`: @Composable () -> Unit = {
            GearLedThumbnail()
        }
    internal val `lambda$1811106487`: @Composable () -> Unit = {
            LapHistoryThumbnail()
        }
    internal val `lambda$-2038323498`: @Composable () -> Unit = {
            TiresThumbnail()
        }
    internal val `lambda$-1592786187`: @Composable () -> Unit = {
            PerfectTiresThumbnail()
        }
    internal val `lambda$-1147248876`: @Composable () -> Unit = {
            PedalTimelineThumbnail()
        }
    internal val `lambda$-701711565`: @Composable () -> Unit = {
            PedalInputsThumbnail()
        }
    internal val `lambda$-256174254`: @Composable () -> Unit = {
            TurboThumbnail()
        }
    internal val `lambda$189363057`: @Composable () -> Unit = {
            WheelThumbnail()
        }
    internal val `lambda$634900368`: @Composable () -> Unit = {
            GearHistoryThumbnail()
        }
    internal val `lambda$-1775692502`: @Composable () -> Unit = {
            TrackMapThumbnail()
        }
    internal val `lambda$-1330155191`: @Composable () -> Unit = {
            StintDeltaThumbnail()
        }
    internal val `lambda$-884617880`: @Composable () -> Unit = {
            SimpleDeltaThumbnail()
        }
    internal val `lambda$-439080569`: @Composable () -> Unit = {
            CentripetalAccelerationThumbnail()
        }
    internal val `lambda$6456742`: @Composable () -> Unit = {
            EngineTempsThumbnail()
        }
    internal val `lambda$451994053`: @Composable () -> Unit = {
            TimeOfDayThumbnail()
        }
    internal val `lambda$897531364`: @Composable () -> Unit = {
            DrStatusThumbnail()
        }
    internal val `lambda$1343068675`: @Composable () -> Unit = {
            DrTrendThumbnail()
        }
    internal val `lambda$1788605986`: @Composable () -> Unit = {
            TimeTrialThumbnail()
        }
    /**
     * This title, back icon and home icon are repeated unchanged further down. Editing the text,
     * tint or weight of one copy leaves the other as it was, so change both to keep the two bars
     * matching.
     */
    internal val `lambda$1608954919`: @Composable () -> Unit = {
            Text(
                text = "Configure Telemetry Cards",
                color = Color.Companion.White,
                fontWeight = FontWeight.Companion.Bold,
            )
        }
    /**
     * "Back" is the content description that accessibility services announce for the icon. The
     * icon has no click handling of its own, so the press must be handled by whatever wraps it.
     */
    internal val `lambda$-1989154133`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.Companion.White,
            )
        }
    /**
     * The white tint assumes a dark bar background, and "Go to Home" is the label read aloud for
     * this icon.
     */
    internal val `lambda$2078901318`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "Go to Home",
                tint = Color.Companion.White,
            )
        }
    internal val `lambda$815451189`: @Composable () -> Unit = {
            Text(
                text = "Configure Telemetry Cards",
                color = Color.Companion.White,
                fontWeight = FontWeight.Companion.Bold,
            )
        }
    internal val `lambda$1475156785`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.Companion.White,
            )
        }
    internal val `lambda$607716022`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "Go to Home",
                tint = Color.Companion.White,
            )
        }
    /**
     * The RowScope receiver means this lambda fits content slots that expect row-scoped content,
     * such as a Material3 button body. SemiBold keeps this label lighter than the bold screen
     * titles above.
     */
    internal val `lambda$-1117146515`: @Composable RowScope.() -> Unit = {
            Text(
                text = "Dismiss",
                color = Color.Companion.White,
                fontWeight = FontWeight.Companion.SemiBold,
            )
        }
}
