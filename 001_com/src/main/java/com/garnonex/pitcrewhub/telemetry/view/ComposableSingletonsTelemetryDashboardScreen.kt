/*
 * Holds fixed pieces of Compose UI for the telemetry dashboard screen as lambda values: menu
 * labels and icons, a back-to-menu row, layout choices, dialog titles, button labels and input
 * placeholders. None of the lambdas reads parameters or outside state, so each renders the same
 * output wherever it is placed and one instance can be reused on every recomposition. Most are
 * typed () -> Unit, but the button labels use a RowScope receiver so they fit a button's content
 * slot.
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dashboard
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

/**
 * Static composable lambdas used by the telemetry dashboard screen.
 */
object ComposableSingletonsTelemetryDashboardScreenKt {

    /**
     * Gray 11sp hint text, smaller than the 13sp menu labels, so it reads as a placeholder inside
     * a compact input.
     */
    internal val voiceCommandPlaceholder: @Composable () -> Unit = {
        Text("Simulate voice command", color = Color.Gray, fontSize = 11.sp)
    }

    /**
     * Uses its own tint literal, not the 0xFF38BDF8 accent shared by the menu icons, which sets
     * the submit action apart.
     */
    internal val submitVoiceCommandIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "Submit Voice Command",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF10B981)
        )
    }

    /**
     * At 20dp and white, this is the largest icon here; the contentDescription is what screen
     * readers announce.
     */
    internal val dashboardMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Dashboard Menu",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * Menu entries pair an 18dp accent icon with a white 13sp label, for example selectCardsIcon
     * with selectCardsText, so size and color changes should be made to both sets together.
     */
    internal val selectTrackIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Map,
            contentDescription = "Select Track",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    internal val selectCardsText: @Composable () -> Unit = {
        Text("Select Cards", color = Color.White, fontSize = 13.sp)
    }

    internal val selectCardsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Dashboard,
            contentDescription = "Select Cards",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    /**
     * At 14dp and gray, it is smaller than the entry icons; the AutoMirrored variant flips in
     * right-to-left layouts so the arrow follows reading direction.
     */
    internal val subMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Sub-menu",
            modifier = Modifier.size(14.dp),
            tint = Color.Gray
        )
    }

    internal val simulateVoiceCommandText: @Composable () -> Unit = {
        Text("Simulate Voice Command", color = Color.White, fontSize = 13.sp)
    }

    /**
     * Same Keyboard glyph as simulateVoiceCommandIcon, but 18dp in the accent color where that one
     * is 16dp and white, so the two are not interchangeable.
     */
    internal val simulateVoiceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Keyboard,
            contentDescription = "Simulate Voice",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    /**
     * Arrow and label are centered vertically and share the accent color, so the row reads as one
     * link.
     */
    internal val backToMenuRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            )
            // Fixed 6dp gap between the arrow and the label.
            Spacer(Modifier.width(6.dp))
            Text(
                "Back to Menu",
                color = Color(0xFF38BDF8),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    internal val rowsLayoutText: @Composable () -> Unit = {
        Text("Rows (1 Column)", color = Color.White, fontSize = 13.sp)
    }

    internal val rowsLayoutIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewStream,
            contentDescription = "Rows",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    internal val twoColumnsText: @Composable () -> Unit = {
        Text("2 Columns", color = Color.White, fontSize = 13.sp)
    }

    internal val twoColumnsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewColumn,
            contentDescription = "2 Columns",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    internal val threeColumnsText: @Composable () -> Unit = {
        Text("3 Columns", color = Color.White, fontSize = 13.sp)
    }

    internal val threeColumnsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ViewWeek,
            contentDescription = "3 Columns",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    internal val simulateVoiceCommandIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Keyboard,
            contentDescription = "Simulate Voice Command",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }

    /**
     * RowScope receiver matches the content slot of Material3 buttons, which the plain () -> Unit
     * values here cannot fill.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK", color = Color(0xFF38BDF8))
    }

    /**
     * Empty body renders nothing, leaving a required dialog slot blank.
     */
    internal val emptyLayoutDialogContent: @Composable () -> Unit = {}

    /**
     * Cancel uses a separate color literal from the accent used by OK.
     */
    internal val layoutDialogCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFEF4444))
    }

    /**
     * 18sp bold, larger than the 16sp selectTrackLayoutTitle.
     */
    internal val multipleLayoutsTitle: @Composable () -> Unit = {
        Text(
            "Multiple Track Layouts Detected",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Kept apart from emptyLayoutDialogContent, so changing one dialog's content leaves the other
     * unchanged.
     */
    internal val emptyLayoutPickerContent: @Composable () -> Unit = {}

    /**
     * Separate from layoutDialogCancelText even though the output is identical, so each dialog's
     * Cancel label can change on its own.
     */
    internal val layoutPickerCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFEF4444))
    }

    internal val selectTrackLayoutTitle: @Composable () -> Unit = {
        Text(
            "Select Track Layout",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Gray like voiceCommandPlaceholder but 13sp, matching the size of the menu labels.
     */
    internal val searchTrackLayoutPlaceholder: @Composable () -> Unit = {
        Text("Search track layout...", color = Color.Gray, fontSize = 13.sp)
    }
}
