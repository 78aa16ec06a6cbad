/*
 * Holds prebuilt composable lambdas (icons, labels, button contents and dialog titles) for the
 * telemetry dashboard screen and the telemetry replay screen, grouped in two objects. Each value
 * is created once when its object is first accessed, so every caller gets the same lambda instance
 * rather than a new one per recomposition. None of the values takes parameters or reads state;
 * colors, sizes and strings are fixed inside each lambda. Values typed with a RowScope receiver
 * fit only RowScope content slots, such as a Material3 button's content; the rest fit plain
 * composable slots. Several values are exact duplicates kept as separate instances, so a style
 * change has to be made in each copy.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.filled.ViewStream
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam

// Static composable lambdas shared by the telemetry dashboard screen.
internal object `ComposableSingletons$TelemetryDashboardScreenKt` {
    /**
     * Gray 11sp text for a placeholder slot. It takes no RowScope receiver, so it fits any plain
     * composable slot.
     */
    internal val voiceCommandPlaceholder: @Composable () -> Unit = {
        Text(text = "Simulate voice command", color = Color.Gray, fontSize = 11.sp)
    }
    /**
     * Check icon at 16dp tinted 0xFF10B981, a tint no other value here uses. Accessibility
     * services read its description, "Submit Voice Command".
     */
    internal val submitVoiceCommandIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, "Submit Voice Command", modifier = Modifier.size(16.dp), tint = Color(0xFF10B981))
    }
    /**
     * This is the only icon in the dashboard group drawn plain white at 20dp. The menu-row icons
     * below use 18dp and the 0xFF38BDF8 tint.
     */
    internal val dashboardMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Dashboard Menu", modifier = Modifier.size(20.dp), tint = Color.White)
    }
    /**
     * The menu-row icons share 18dp and 0xFF38BDF8: this one, selectCardsIcon, bookmarksIcon,
     * simulateVoiceIcon, rowsLayoutIcon, twoColumnsIcon and threeColumnsIcon. A restyle has to
     * touch each of them.
     */
    internal val selectTrackIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Map, "Select Track", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    /**
     * This label and selectCardsIcon are separate values, so each can go into its own text or
     * leading-icon slot.
     */
    internal val selectCardsText: @Composable () -> Unit = {
        Text("Select Cards", color = Color.White, fontSize = 13.sp)
    }
    /**
     * Uses the same Dashboard shape as configureCardsIcon in the replay group, but at 18dp with
     * the 0xFF38BDF8 tint instead of white at default size.
     */
    internal val selectCardsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Dashboard, "Select Cards", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    /**
     * Same content as savedLayoutsSubMenuArrow. The auto-mirrored forward arrow flips to point
     * left in right-to-left layouts.
     */
    internal val layoutSubMenuArrow: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Sub-menu",
            modifier = Modifier.size(14.dp), tint = Color.Gray
        )
    }
    internal val bookmarksIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Bookmarks, "Saved Layouts", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    /**
     * A separate instance from layoutSubMenuArrow with the same gray 14dp styling, so editing one
     * leaves the other unchanged.
     */
    internal val savedLayoutsSubMenuArrow: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Sub-menu",
            modifier = Modifier.size(14.dp), tint = Color.Gray
        )
    }
    /**
     * Differs from voiceCommandPlaceholder in capitalisation, size and color. The two strings are
     * independent.
     */
    internal val simulateVoiceCommandText: @Composable () -> Unit = {
        Text("Simulate Voice Command", color = Color.White, fontSize = 13.sp)
    }
    /**
     * simulateVoiceCommandIcon uses the same Keyboard shape but differs in size (16dp), tint
     * (white) and description.
     */
    internal val simulateVoiceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Keyboard, "Simulate Voice", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    /**
     * A null contentDescription marks this arrow as decorative, so accessibility services skip it.
     * The layoutSubMenuArrow and savedLayoutsSubMenuArrow arrows are announced as "Sub-menu".
     */
    internal val cardThemeSubMenuArrow: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(14.dp),
            tint = Color(0xFF64748B)
        )
    }
    /**
     * Children are laid out left to right: arrow, a 6dp gap, then the label. The copies
     * presetsBackToMenuText and themesBackToMenuText are separate values, so a style change must be
     * made in all three.
     */
    internal val layoutBackToMenuText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow and the bold label share the 0xFF38BDF8 tint. CenterVertically on the Row
            // centres the 16dp icon against the 13sp text.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            ); Spacer(Modifier.width(6.dp)); Text(
            "Back to Menu",
            color = Color(0xFF38BDF8),
            fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
        }
    }
    /**
     * The layout labels spell out the column count, while rowsLayoutIcon, twoColumnsIcon and
     * threeColumnsIcon show it with the ViewStream, ViewColumn and ViewWeek shapes.
     */
    internal val rowsLayoutText: @Composable () -> Unit = {
        Text("Rows (1 Column)", color = Color.White, fontSize = 13.sp)
    }
    internal val rowsLayoutIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewStream, "Rows", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    internal val twoColumnsText: @Composable () -> Unit = {
        Text("2 Columns", color = Color.White, fontSize = 13.sp)
    }
    internal val twoColumnsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewColumn, "2 Columns", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    internal val threeColumnsText: @Composable () -> Unit = {
        Text("3 Columns", color = Color.White, fontSize = 13.sp)
    }
    internal val threeColumnsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewWeek, "3 Columns", modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    internal val presetsBackToMenuText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The auto-mirrored ArrowBack points right in right-to-left layouts, unlike backIcon
            // in the replay group.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            ); Spacer(Modifier.width(6.dp)); Text(
            "Back to Menu",
            color = Color(0xFF38BDF8),
            fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
        }
    }
    /**
     * The limit of 5 is fixed text and no value here reads a cap. Changing the limit means editing
     * this string and noPresetsText together.
     */
    internal val noSavedLayoutsText: @Composable () -> Unit = {
        Text("No saved layouts (up to 5)", color = Color.Gray, fontSize = 12.sp)
    }
    /**
     * The delete icons here and in deletePresetIconCopy share the 0xFFEF4444 tint with the red
     * Cancel labels redCancelButtonContent and trackPickerCancelButtonContent.
     */
    internal val deletePresetIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline, "Delete preset",
            modifier = Modifier.size(16.dp), tint = Color(0xFFEF4444)
        )
    }
    internal val themesBackToMenuText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            ); Spacer(Modifier.width(6.dp)); Text(
            "Back to Menu",
            color = Color(0xFF38BDF8),
            fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
        }
    }
    /**
     * One of two stream-mode notices; the other is streamModeActiveNotice. Both are 0xFF38BDF8 at
     * 11sp with a 14sp line height, which keeps wrapped lines close together, but their wording
     * differs.
     */
    internal val streamModeNotice: @Composable () -> Unit = {
        Text(
            "Stream Mode is ON (Pure Black #000000 overrides all themes for OBS)",
            color = Color(0xFF38BDF8),
            fontSize = 11.sp, lineHeight = 14.sp
        )
    }
    internal val simulateVoiceCommandIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Keyboard, "Simulate Voice Command", modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
    internal val noPresetsText: @Composable () -> Unit = {
        Text("No presets saved yet (up to 5)", color = Color.Gray, fontSize = 12.sp)
    }
    /**
     * Same icon, description and red tint as deletePresetIcon. Because it is its own instance,
     * both must be edited to keep them consistent.
     */
    internal val deletePresetIconCopy: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline, "Delete preset",
            modifier = Modifier.size(16.dp), tint = Color(0xFFEF4444)
        )
    }
    internal val streamModeActiveNotice: @Composable () -> Unit = {
        Text(
            "Stream Mode is active: overriding themes with pure black for OBS.",
            color = Color(0xFF38BDF8),
            fontSize = 11.sp, lineHeight = 14.sp
        )
    }
    /**
     * The RowScope receiver means this fits only a RowScope content slot, such as a Material3
     * button's content. The text is black, bold and 11sp.
     */
    internal val enterIpButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Enter IP",
            color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
    }
    /**
     * Gray 14dp Close icon. removeIcon in the replay group uses the same Close shape, but at 12dp
     * in red.
     */
    internal val dismissIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, "Dismiss", modifier = Modifier.size(14.dp),
            tint = Color.Gray
        )
    }
    /**
     * Sets no font size, so it keeps the size its slot provides, unlike most labels here.
     */
    internal val connectButtonContent: @Composable RowScope.() -> Unit = {
        Text("Connect", color = Color.Black, fontWeight = FontWeight.Bold)
    }
    /**
     * Gray Cancel label, identical to savePresetCancelButtonContent. redCancelButtonContent and
     * trackPickerCancelButtonContent are the red versions.
     */
    internal val manualIpCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.Gray)
    }
    internal val playStationIpDialogTitle: @Composable () -> Unit = {
        Text(
            "PlayStation IP Address", color = Color.White, fontWeight = FontWeight.Bold
        )
    }
    /**
     * Sets no color or size, so the text takes whatever style its slot provides, such as a text
     * field's label style.
     */
    internal val consoleIpLabel: @Composable () -> Unit = {
        Text("Console IP Address")
    }
    /**
     * The example address is display text only; nothing here parses it.
     */
    internal val consoleIpPlaceholder: @Composable () -> Unit = {
        Text("e.g. 192.168.1.150")
    }
    internal val savePresetCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.Gray)
    }
    internal val layoutNameLabel: @Composable () -> Unit = {
        Text("Layout Name (e.g., Sprint, Quali)")
    }
    /**
     * Unstyled like consoleIpLabel. The 24-character figure is fixed text that nothing here
     * enforces.
     */
    internal val layoutNameSupportingText: @Composable () -> Unit = {
        Text("Max 24 characters")
    }
    /**
     * The RowScope receiver lets this place a 15dp check, a 4dp spacer and bold text straight into
     * a button's row, without wrapping them in its own Row.
     */
    internal val doneEditingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = "Done Editing Layout", modifier = Modifier.size(15.dp), tint = Color(0xFF38BDF8))
        Spacer(Modifier.width(4.dp))
        Text("Done", color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Sets only the weight, so color and size come from the enclosing button's content style.
     */
    internal val updateTokenButtonContent: @Composable RowScope.() -> Unit = {
        Text("Update Token", fontWeight = FontWeight.Bold)
    }
    internal val tokenDismissButtonContent: @Composable RowScope.() -> Unit = {
        Text("Dismiss", color = Color.Gray)
    }
    /**
     * The null description makes this 28dp key icon decorative to accessibility services.
     */
    internal val keyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Key, null, modifier = Modifier.size(28.dp),
            tint = Color(0xFF38BDF8)
        )
    }
    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text("OK", color = Color(0xFF38BDF8))
    }
    /**
     * Draws nothing, which gives a slot a non-null lambda with no output. emptyContentCopy is a
     * second, identical instance.
     */
    internal val emptyContent: @Composable () -> Unit = {}
    internal val redCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFEF4444))
    }
    /**
     * At 18sp this is the largest text in the group. selectTrackLayoutTitle, the other
     * track-layout title, uses 16sp.
     */
    internal val multipleLayoutsDialogTitle: @Composable () -> Unit = {
        Text(
            "Multiple Track Layouts Detected",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
    }
    internal val emptyContentCopy: @Composable () -> Unit = {}
    /**
     * Identical to redCancelButtonContent but kept as a separate instance.
     */
    internal val trackPickerCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFEF4444))
    }
    internal val selectTrackLayoutTitle: @Composable () -> Unit = {
        Text(
            "Select Track Layout", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
    }
    /**
     * Gray 13sp search placeholder. voiceCommandPlaceholder is also gray, but at 11sp.
     */
    internal val trackLayoutSearchPlaceholder: @Composable () -> Unit = {
        Text("Search track layout...", color = Color.Gray, fontSize = 13.sp)
    }
}

/**
 * Nests the replay screen's lambdas one level deeper, so callers reach them as
 * ComposableSingletons.TelemetryReplayScreenKt plus the value name.
 */
object ComposableSingletons {

    object TelemetryReplayScreenKt {

        /**
         * Most icons in this group set no size, so they take Icon's default 24dp. This one is
         * white at 70% alpha, dimmer than the other white icons.
         */
        internal val linkRaceVideoIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Videocam, "Link Race Video", tint = Color.White.copy(alpha = 0.7f)) }

        internal val configureCardsIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Dashboard, "Configure Cards", tint = Color.White) }

        internal val activeCardsText: @Composable (() -> Unit) = {
            Text("ACTIVE CARDS", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

        /**
         * These arrows are text glyphs, not icons, so they size with the 10sp font and have no
         * contentDescription parameter.
         */
        internal val upArrowText: @Composable (() -> Unit) = {
            Text("▲", color = Color.White, fontSize = 10.sp) }

        internal val downArrowText: @Composable (() -> Unit) = {
            Text("▼", color = Color.White, fontSize = 10.sp) }

        /**
         * Red 12dp Close icon, smaller than the default-size icons elsewhere in this group.
         */
        internal val removeIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Close, "Remove", modifier = Modifier.size(12.dp), tint = Color(0xFFEF4444)) }

        internal val resetToDefaultText: @Composable (() -> Unit) = {
            Text("Reset to Default", color = Color(0xFF38BDF8), fontSize = 13.sp) }

        /**
         * Uses the non-mirrored ArrowBack, so it keeps pointing left in right-to-left layouts,
         * unlike the auto-mirrored arrows in the dashboard group. backIconSecond is an identical
         * instance.
         */
        internal val backIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }

        /**
         * goToHomeIconSecond duplicates this exactly, and the two are separate references.
         */
        internal val goToHomeIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Home, "Go to Home", tint = Color.White) }

        internal val backIconSecond: @Composable (() -> Unit) = {
            Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }

        internal val goToHomeIconSecond: @Composable (() -> Unit) = {
            Icon(Icons.Default.Home, "Go to Home", tint = Color.White) }

        /**
         * The button texts in this group take a RowScope receiver. Save & Link is white, Remove
         * Link is red 0xFFEF4444 and Cancel is light gray.
         */
        internal val saveAndLinkButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Save & Link", color = Color.White) }

        internal val removeLinkButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Remove Link", color = Color(0xFFEF4444)) }

        internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Cancel", color = Color.LightGray) }

        /**
         * Arrangement.spacedBy(8.dp) puts an 8dp gap between the children, instead of the explicit
         * Spacer used in the button contents below.
         */
        internal val desktopLinkRow: @Composable (() -> Unit) = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The description is null because the bold text beside it already names the
                // action.
                Icon(Icons.Default.Videocam, contentDescription = null, tint = Color(0xFF38BDF8))
                Text(text = "Link Race Video (Desktop)", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) } }

        /**
         * The icon, the 8dp spacer and the label go straight into the caller's RowScope, which
         * lays them out horizontally.
         */
        internal val chooseVideoFileButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.FolderOpen, "Choose File", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Choose Video File...", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

        /**
         * No tint is given, so the Link icon takes the surrounding content color, while the label
         * is forced to white.
         */
        internal val linkVideoNowButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Link Video Now", color = Color.White) }

        /**
         * The most compact button content here: a 12dp icon, a 4dp gap and 11sp bold text.
         */
        internal val setAsLapStartButtonContent: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Set as Lap Start", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

        /**
         * Light gray Refresh icon at 13dp, announced as "Reset offset".
         */
        internal val resetOffsetIcon: @Composable (() -> Unit) = {
            Icon(Icons.Default.Refresh, "Reset offset", modifier = Modifier.size(13.dp), tint = Color.LightGray) }

        /**
         * Medium-weight 11sp text in 0xFF94A3B8, a tint no other value in this file uses.
         */
        internal val changeVideoButtonText: @Composable (RowScope.() -> Unit) = {
            Text("Change Video", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Medium) }

        /**
         * Icons.Filled is the same set as Icons.Default. Add and Remove are drawn white at the
         * default size.
         */
        internal val zoomInIcon: @Composable (() -> Unit) = {
            Icon(Icons.Filled.Add, "Zoom In", tint = Color.White) }

        internal val zoomOutIcon: @Composable (() -> Unit) = {
            Icon(Icons.Filled.Remove, "Zoom Out", tint = Color.White) }
    }
}
