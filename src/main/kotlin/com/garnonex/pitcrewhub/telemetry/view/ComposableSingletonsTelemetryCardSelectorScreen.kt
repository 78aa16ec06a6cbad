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
     * Each lambda is created once, when the object initializes, and every read returns that same
     * instance. These thumbnail lambdas take no parameters, so no caller state reaches the
     * thumbnails through them.
     */
    internal val `lambda$-1055198099`: @Composable () -> Unit = {
        SpeedometerThumbnail()
    }
    internal val `lambda$24343948`: @Composable () -> Unit = {
        SessionStatsThumbnail()
    }
    internal val `lambda$1103885995`: @Composable () -> Unit = {
        FuelThumbnail()
    }
    internal val `lambda$-2111539254`: @Composable () -> Unit = {
        FuelStrategyThumbnail()
    }
    internal val `lambda$-1031997207`: @Composable () -> Unit = {
        GearRpmThumbnail()
    }
    internal val `lambda$47544840`: @Composable () -> Unit = {
        GearLedThumbnail()
    }
    internal val `lambda$1127086887`: @Composable () -> Unit = {
        LapHistoryThumbnail()
    }
    internal val `lambda$-2088338362`: @Composable () -> Unit = {
        TiresThumbnail()
    }
    internal val `lambda$-1008796315`: @Composable () -> Unit = {
        PerfectTiresThumbnail()
    }
    internal val `lambda$70745732`: @Composable () -> Unit = {
        PedalTimelineThumbnail()
    }
    internal val `lambda$1333256256`: @Composable () -> Unit = {
        PedalInputsThumbnail()
    }
    internal val `lambda$-1882168993`: @Composable () -> Unit = {
        TurboThumbnail()
    }
    internal val `lambda$-802626946`: @Composable () -> Unit = {
        WheelThumbnail()
    }
    internal val `lambda$276915101`: @Composable () -> Unit = {
        SteeringHistoryThumbnail()
    }
    internal val `lambda$1356457148`: @Composable () -> Unit = {
        GearHistoryThumbnail()
    }
    internal val `lambda$-1858968101`: @Composable () -> Unit = {
        TrackMapThumbnail()
    }
    internal val `lambda$-779426054`: @Composable () -> Unit = {
        StintDeltaThumbnail()
    }
    internal val `lambda$300115993`: @Composable () -> Unit = {
        SimpleDeltaThumbnail()
    }
    internal val `lambda$1379658040`: @Composable () -> Unit = {
        CentripetalAccelerationThumbnail()
    }
    internal val `lambda$-1835767209`: @Composable () -> Unit = {
        EngineTempsThumbnail()
    }
    internal val `lambda$439321345`: @Composable () -> Unit = {
        TimeOfDayThumbnail()
    }
    internal val `lambda$1518863392`: @Composable () -> Unit = {
        DrStatusThumbnail()
    }
    internal val `lambda$-1696561857`: @Composable () -> Unit = {
        DrTrendThumbnail()
    }
    internal val `lambda$-617019810`: @Composable () -> Unit = {
        TimeTrialThumbnail()
    }
    internal val `lambda$462522237`: @Composable () -> Unit = {
        SuspensionThumbnail()
    }
    internal val `lambda$1542064284`: @Composable () -> Unit = {
        TireSlipThumbnail()
    }
    internal val `lambda$-1673360965`: @Composable () -> Unit = {
        HandlingBalanceThumbnail()
    }
    internal val `lambda$-593818918`: @Composable () -> Unit = {
        LastCornerCoachThumbnail()
    }
    internal val `lambda$485723129`: @Composable () -> Unit = {
        TrailBrakingThumbnail()
    }
    internal val `lambda$1565265176`: @Composable () -> Unit = {
        MicroSectorsThumbnail()
    }
    /**
     * contentDescription is the label screen readers announce. With a white tint, the icon shows
     * only against a dark surface.
     */
    internal val `lambda$-1989154133`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }
    internal val `lambda$2078901318`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = "Go to Home",
            tint = Color.White,
        )
    }
    internal val `lambda$1608954919`: @Composable () -> Unit = {
        Text(
            text = "Configure Telemetry Cards",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Same text and style as the title lambda above it, so a change to the title has to be made in
     * both to keep them matching.
     */
    internal val `lambda$815451189`: @Composable () -> Unit = {
        Text(
            text = "Configure Telemetry Cards",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * Renders the same icon as the earlier back lambda, but the two are separate instances, so a
     * reference comparison between them is false.
     */
    internal val `lambda$1475156785`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }
    /**
     * Renders the same icon as the earlier home lambda; keep the content description in step with
     * it.
     */
    internal val `lambda$607716022`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Home,
            contentDescription = "Go to Home",
            tint = Color.White,
        )
    }
    /**
     * The RowScope receiver lets this fill only slots typed as a RowScope lambda. The body itself
     * uses no RowScope member.
     */
    internal val `lambda$-1159805065`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Dismiss",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
