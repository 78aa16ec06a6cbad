/*
 * Holds each home-screen composable as a lambda stored in an object val, so every use gets the
 * same instance rather than a new lambda. Most entries wrap one thumbnail composable that takes no
 * arguments. The rest are Text labels and the title and message of a Discord login prompt.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by the home screen.
 */
object ComposableSingletonsHomeScreenKt {

    // Thumbnail composable lambdas
    val dashboardThumbnailLambda: @Composable () -> Unit = {
        DashboardThumbnail()
    }

    val historyThumbnailLambda: @Composable () -> Unit = {
        HistoryThumbnail()
    }

    val referenceLapThumbnailLambda: @Composable () -> Unit = {
        ReferenceLapThumbnail()
    }

    val compareLapThumbnailLambda: @Composable () -> Unit = {
        CompareLapThumbnail()
    }

    val shareLapThumbnailLambda: @Composable () -> Unit = {
        ShareLapThumbnail()
    }

    val importLapThumbnailLambda: @Composable () -> Unit = {
        ImportLapThumbnail()
    }

    val liveBroadcastThumbnailLambda: @Composable () -> Unit = {
        LiveBroadcastThumbnail()
    }

    val driverStatsThumbnailLambda: @Composable () -> Unit = {
        DriverStatsThumbnail()
    }

    val dailyRacesThumbnailLambda: @Composable () -> Unit = {
        DailyRacesThumbnail()
    }

    val timeTrialsThumbnailLambda: @Composable () -> Unit = {
        TimeTrialsThumbnail()
    }

    /**
     * Wraps the same ShareLapThumbnail as shareLapThumbnailLambda but is a separate lambda object,
     * so the two values are not the same instance.
     */
    val shareLapThumbnailAltLambda: @Composable () -> Unit = {
        ShareLapThumbnail()
    }

    /**
     * A separate lambda object from compareLapThumbnailLambda, even though both draw
     * CompareLapThumbnail.
     */
    val compareLapThumbnailAltLambda: @Composable () -> Unit = {
        CompareLapThumbnail()
    }

    val userProfileThumbnailLambda: @Composable () -> Unit = {
        UserProfileThumbnail()
    }

    val settingsThumbnailLambda: @Composable () -> Unit = {
        SettingsThumbnail()
    }

    val aboutThumbnailLambda: @Composable () -> Unit = {
        AboutThumbnail()
    }

    val patreonSubscriptionThumbnailLambda: @Composable () -> Unit = {
        PatreonSubscriptionThumbnail()
    }

    // Login prompt button labels
    val loginButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Log In")
    }

    /**
     * The RowScope receiver goes unused by Text; it only lets this lambda be passed where a
     * RowScope content lambda is expected, as with loginButtonLambda.
     */
    val stayAsGuestButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Stay as Guest")
    }

    // Login prompt title and message
    val discordLoginRequiredLambda: @Composable () -> Unit = {
        Text("Discord Login Required")
    }

    /**
     * The two embedded newlines put a blank line between the explanation and the question within
     * one Text.
     */
    val discordLoginMessageLambda: @Composable () -> Unit = {
        Text("This feature requires a Discord connection to sync data with the Sim Hub server and your racing friends.\n\nWould you like to log in with Discord now?")
    }
}
