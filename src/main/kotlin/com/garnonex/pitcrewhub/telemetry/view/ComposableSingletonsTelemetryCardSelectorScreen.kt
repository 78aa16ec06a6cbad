/*
 * Holds fixed composable lambdas for the telemetry card selector: one per card preview thumbnail,
 * plus top-bar icons, the screen title and a dismiss-button label. Each is a val on a singleton
 * object, so its lambda is built once when the object initializes and the same instance is
 * returned on every read. A content parameter fed from here therefore compares equal across
 * recompositions. The thumbnail lambdas only forward to the thumbnail composable of matching name,
 * so any drawing or sample data lives there. No state is shared between these values and none
 * needs to be called in a particular order.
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

/** Shared composable lambdas used by the telemetry card selector screen. */
@Suppress("ViolatingNamingConvention")
internal object `ComposableSingletons$TelemetryCardSelectorScreenKt` {
    /**
     * Parameterless wrapper around SpeedometerThumbnail; every thumbnail val down to
     * microSectorsThumbnail follows this shape, passing no arguments to its target.
     */
    internal val speedometerThumbnail: @Composable () -> Unit = {
        SpeedometerThumbnail()
    }
    internal val sessionStatsThumbnail: @Composable () -> Unit = {
        SessionStatsThumbnail()
    }
    internal val fuelThumbnail: @Composable () -> Unit = {
        FuelThumbnail()
    }
    internal val fuelStrategyThumbnail: @Composable () -> Unit = {
        FuelStrategyThumbnail()
    }
    internal val gearRpmThumbnail: @Composable () -> Unit = {
        GearRpmThumbnail()
    }
    internal val gearLedThumbnail: @Composable () -> Unit = {
        GearLedThumbnail()
    }
    internal val lapHistoryThumbnail: @Composable () -> Unit = {
        LapHistoryThumbnail()
    }
    internal val tiresThumbnail: @Composable () -> Unit = {
        TiresThumbnail()
    }
    internal val perfectTiresThumbnail: @Composable () -> Unit = {
        PerfectTiresThumbnail()
    }
    internal val pedalTimelineThumbnail: @Composable () -> Unit = {
        PedalTimelineThumbnail()
    }
    internal val pedalInputsThumbnail: @Composable () -> Unit = {
        PedalInputsThumbnail()
    }
    internal val turboThumbnail: @Composable () -> Unit = {
        TurboThumbnail()
    }
    internal val wheelThumbnail: @Composable () -> Unit = {
        WheelThumbnail()
    }
    /**
     * Like the others, this lambda decides nothing itself; what is drawn depends entirely on the
     * called composable.
     */
    internal val steeringHistoryThumbnail: @Composable () -> Unit = {
        SteeringHistoryThumbnail()
    }
    internal val gearHistoryThumbnail: @Composable () -> Unit = {
        GearHistoryThumbnail()
    }
    internal val trackMapThumbnail: @Composable () -> Unit = {
        TrackMapThumbnail()
    }
    internal val stintDeltaThumbnail: @Composable () -> Unit = {
        StintDeltaThumbnail()
    }
    internal val simpleDeltaThumbnail: @Composable () -> Unit = {
        SimpleDeltaThumbnail()
    }
    internal val centripetalAccelerationThumbnail: @Composable () -> Unit = {
        CentripetalAccelerationThumbnail()
    }
    internal val engineTempsThumbnail: @Composable () -> Unit = {
        EngineTempsThumbnail()
    }
    internal val timeOfDayThumbnail: @Composable () -> Unit = {
        TimeOfDayThumbnail()
    }
    internal val drStatusThumbnail: @Composable () -> Unit = {
        DrStatusThumbnail()
    }
    internal val drTrendThumbnail: @Composable () -> Unit = {
        DrTrendThumbnail()
    }
    internal val timeTrialThumbnail: @Composable () -> Unit = {
        TimeTrialThumbnail()
    }
    internal val suspensionThumbnail: @Composable () -> Unit = {
        SuspensionThumbnail()
    }
    internal val tireSlipThumbnail: @Composable () -> Unit = {
        TireSlipThumbnail()
    }
    internal val handlingBalanceThumbnail: @Composable () -> Unit = {
        HandlingBalanceThumbnail()
    }
    internal val lastCornerCoachThumbnail: @Composable () -> Unit = {
        LastCornerCoachThumbnail()
    }
    internal val trailBrakingThumbnail: @Composable () -> Unit = {
        TrailBrakingThumbnail()
    }
    /**
     * Last thumbnail entry; the vals after it are chrome for the screen rather than card previews.
     */
    internal val microSectorsThumbnail: @Composable () -> Unit = {
        MicroSectorsThumbnail()
    }
    /**
     * The Icon has no click handling of its own, so any back action must come from the container
     * this lambda is placed in; "Back" is the text accessibility services read.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }
    /**
     * Explicit white tint overrides the ambient content color; "Go to Home" is the accessibility
     * label.
     */
    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = "Go to Home",
            tint = Color.White,
        )
    }
    /**
     * Bold white title text, with a fixed English string.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Configure Telemetry Cards",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Renders exactly what titleText renders, but as a separate value; changing the title in one
     * does not change the other.
     */
    internal val titleTextCopy: @Composable () -> Unit = {
        Text(
            text = "Configure Telemetry Cards",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Same content as backIcon, held as its own instance.
     */
    internal val backIconCopy: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }
    /**
     * Same content as homeIcon, held as its own instance.
     */
    internal val homeIconCopy: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = "Go to Home",
            tint = Color.White,
        )
    }
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so this can be
     * passed directly as button content. It uses SemiBold rather than the title's Bold.
     */
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Dismiss",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
