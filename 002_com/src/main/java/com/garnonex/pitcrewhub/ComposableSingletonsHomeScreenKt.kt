/*
 * Holds fixed composable lambdas that each draw one thumbnail composable or show constant Text.
 * None captures a variable, so each is built once when the object initializes, and every caller
 * reading a field gets that same instance.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by HomeScreen.
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Field values never change, so passing one as content keeps the lambda argument identical
     * across recompositions.
     */
    val `lambda$_371669631`: @Composable () -> Unit = {
        DashboardThumbnail()
    }
    val `lambda$_180197206`: @Composable () -> Unit = {
        HistoryThumbnail()
    }
    val `lambda$_1824145975`: @Composable () -> Unit = {
        CompareLapThumbnail()
    }
    val `lambda$_599029498`: @Composable () -> Unit = {
        ShareLapThumbnail()
    }
    val `lambda$_286913297`: @Composable () -> Unit = {
        ImportLapThumbnail()
    }
    val `lambda$2000120395`: @Composable () -> Unit = {
        LiveBroadcastThumbnail()
    }
    val `lambda$555085122`: @Composable () -> Unit = {
        DriverStatsThumbnail()
    }
    val `lambda$746557547`: @Composable () -> Unit = {
        DailyRacesThumbnail()
    }
    val `lambda$_897391222`: @Composable () -> Unit = {
        TimeTrialsThumbnail()
    }
    /**
     * Draws the same thumbnail as the earlier ShareLapThumbnail field but is a separate object, so
     * the two are not equal by reference.
     */
    val `lambda$1753627305`: @Composable () -> Unit = {
        ShareLapThumbnail()
    }
    val `lambda$109678536`: @Composable () -> Unit = {
        CompareLapThumbnail()
    }
    val `lambda$1481839875`: @Composable () -> Unit = {
        UserProfileThumbnail()
    }
    val `lambda$1673312300`: @Composable () -> Unit = {
        SettingsThumbnail()
    }
    val `lambda$29363531`: @Composable () -> Unit = {
        AboutThumbnail()
    }
    val `lambda$1254480008`: @Composable () -> Unit = {
        PatreonSubscriptionThumbnail()
    }
    /**
     * The RowScope receiver means these two fit only slots expecting row content, not plain
     * composable lambdas.
     */
    val `lambda$417048030`: @Composable RowScope.() -> Unit = {
        Text("Log In")
    }
    val `lambda$_1568233425`: @Composable RowScope.() -> Unit = {
        Text("Stay as Guest")
    }
    val `lambda$66393162`: @Composable () -> Unit = {
        Text("Discord Login Required")
    }
    /**
     * Each newline pair renders as a blank line, splitting the text into two paragraphs.
     */
    val `lambda$_1805468567`: @Composable () -> Unit = {
        Text("This feature requires a Discord connection to sync data with the Sim Hub server and your racing friends.\n\nWould you like to log in with Discord now?")
    }
}
