package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas held as shared values, so each slot gets the same instance on every
 * recomposition. None of them captures state, so none can show stale data.
 */
object ComposableSingletons {

    /**
     * Slot contents for the telemetry replay screen. Each value is passed as a slot argument
     * rather than called directly.
     */
    object TelemetryReplayScreenKt {

        /**
         * At 0.7 alpha this icon looks dimmer than the fully white icons used elsewhere in this
         * object.
         */
        internal val linkRaceVideoIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Videocam, "Link Race Video", tint = Color.White.copy(alpha = 0.7f)) }

        internal val configureCardsIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Dashboard, "Configure Cards", tint = Color.White) }

        internal val activeCardsText: @Composable (() -> Unit) = {
            Text("ACTIVE CARDS", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

        internal val upArrowText: @Composable (() -> Unit) = {
            Text("▲", color = Color.White, fontSize = 10.sp) }

        internal val downArrowText: @Composable (() -> Unit) = {
            Text("▼", color = Color.White, fontSize = 10.sp) }

        /**
         * Same colour literal as removeLinkButtonText, so both removal actions look alike.
         */
        internal val removeIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Close, "Remove", modifier = Modifier.size(12.dp), tint = Color(0xFFEF4444)) }

        internal val resetToDefaultText: @Composable (() -> Unit) = {
            Text("Reset to Default", color = Color(0xFF38BDF8), fontSize = 13.sp) }

        internal val backIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }

        internal val goToHomeIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Home, "Go to Home", tint = Color.White) }

        internal val backIconSecond: @Composable (() -> Unit) = {
            Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }

        internal val goToHomeIconSecond: @Composable (() -> Unit) = {
            Icon(Icons.Default.Home, "Go to Home", tint = Color.White) }

        /**
         * The RowScope receiver matches a button's content slot, so this and the other RowScope
         * values can be passed straight in as button content.
         */
        internal val saveAndLinkButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Save & Link", color = Color.White) }

        internal val removeLinkButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Remove Link", color = Color(0xFFEF4444)) }

        internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Cancel", color = Color.LightGray) }

        internal val desktopLinkRow: @Composable (() -> Unit) = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The description is null because the text beside it already names the row. A
                // label here would make screen readers announce it twice.
                Icon(Icons.Default.Videocam, contentDescription = null, tint = Color(0xFF38BDF8))
                Text(text = "Link Race Video (Desktop)", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) } }

        /**
         * Unlike linkVideoNowButtonContent, this icon has its own description even though text
         * follows, so screen readers announce both.
         */
        internal val chooseVideoFileButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.FolderOpen, "Choose File", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Choose Video File...", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

        /**
         * The icon is decorative here, since the text that follows carries the label.
         */
        internal val linkVideoNowButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Link Video Now", color = Color.White) }

        internal val setAsLapStartButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Set as Lap Start", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

        internal val resetOffsetIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Refresh, "Reset offset", modifier = Modifier.size(13.dp), tint = Color.LightGray) }

        internal val changeVideoButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Change Video", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Medium) }

        internal val zoomInIcon: @Composable (() -> Unit) = {
            Icon(Icons.Filled.Add, "Zoom In", tint = Color.White) }

        internal val zoomOutIcon: @Composable (() -> Unit) = {
            Icon(Icons.Filled.Remove, "Zoom Out", tint = Color.White) }
    }
}
