/*
 * Holds fixed pieces of dashboard UI (icons, labels, menu rows, dialog text and button contents)
 * as composable lambdas on one object, so the screen can pass them into slots instead of building
 * them inline. Each lambda is created once, when the object is initialised, and takes no
 * parameters, so it shows the same thing every time it is used. The plain `() -> Unit` values suit
 * slots such as icons, titles, labels and placeholders. The `RowScope.() -> Unit` values suit
 * slots that lay out their content in a row, such as Material3 button content. Several entries
 * have identical bodies under different names, so changing one leaves its twins unchanged.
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

// Static composable lambdas shared by the telemetry dashboard screen.
object ComposableSingletonsTelemetryDashboardScreenKt {

/**
 * Gray 11sp hint text for the voice-command entry. The smaller size and gray colour keep it
 * secondary to the white 13sp menu labels further down.
 */
val simulateVoiceCommandGray: @Composable () -> Unit = {
    Text("Simulate voice command", color = Color.Gray, fontSize = 11.sp)
}

/**
 * Uses the same Check glyph as the Done button, but at 16dp instead of 15dp and with its own tint.
 */
val submitVoiceCommandIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Check, contentDescription = "Submit Voice Command", modifier = Modifier.size(16.dp), tint = Color(0xFF10B981))
}

/**
 * Only this menu icon is tinted white at 20dp. The other menu-entry icons use 18dp and a shared
 * tint, which sets the trigger apart from the entries it opens.
 */
val dashboardMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "Dashboard Menu", modifier = Modifier.size(20.dp), tint = Color.White)
}

val selectTrackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Map, contentDescription = "Select Track", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

val selectCardsText: @Composable () -> Unit = {
    Text("Select Cards", color = Color.White, fontSize = 13.sp)
}

val selectCardsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Dashboard, contentDescription = "Select Cards", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

/**
 * Trailing marker for menu entries that open a nested menu. Icons.AutoMirrored glyphs flip in
 * right-to-left layouts, so the arrow keeps pointing toward the sub-menu.
 */
val subMenuIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Sub-menu", modifier = Modifier.size(14.dp), tint = Color.Gray)
}

val savedLayoutsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Bookmarks, contentDescription = "Saved Layouts", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

/**
 * Same body as subMenuIcon. It is a separate instance, so an edit to either one does not carry
 * over to the other.
 */
val subMenuIconAlt: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Sub-menu", modifier = Modifier.size(14.dp), tint = Color.Gray)
}

val simulateVoiceCommandWhiteText: @Composable () -> Unit = {
    Text("Simulate Voice Command", color = Color.White, fontSize = 13.sp)
}

val simulateVoiceIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Keyboard, contentDescription = "Simulate Voice", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

/**
 * contentDescription is null, so accessibility services treat this arrow as decorative and skip
 * it. That only works while a nearby label already describes the action.
 */
val arrowForwardIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF64748B))
}

/**
 * Header for returning from a sub-menu. CenterVertically lines up the 16dp icon with the 13sp
 * text, and the 6dp Spacer sets the gap between them.
 */
val backToMenuRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
        Spacer(Modifier.width(6.dp))
        Text("Back to Menu", color = Color(0xFF38BDF8), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

val rowsOneColumnText: @Composable () -> Unit = {
    Text("Rows (1 Column)", color = Color.White, fontSize = 13.sp)
}

val rowsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ViewStream, contentDescription = "Rows", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

val twoColumnsText: @Composable () -> Unit = {
    Text("2 Columns", color = Color.White, fontSize = 13.sp)
}

val twoColumnsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ViewColumn, contentDescription = "2 Columns", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

val threeColumnsText: @Composable () -> Unit = {
    Text("3 Columns", color = Color.White, fontSize = 13.sp)
}

val threeColumnsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ViewWeek, contentDescription = "3 Columns", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

/**
 * Same structure as backToMenuRow, repeated for another sub-menu. Spacing or colour changes must
 * be made in all three copies to stay consistent.
 */
val backToMenuRowAlt: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
        Spacer(Modifier.width(6.dp))
        Text("Back to Menu", color = Color(0xFF38BDF8), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The "up to 5" cap appears only in this text. Nothing here counts or limits the saved layouts.
 */
val noSavedLayoutsText: @Composable () -> Unit = {
    Text("No saved layouts (up to 5)", color = Color.Gray, fontSize = 12.sp)
}

/**
 * Red-tinted outline icon at 16dp, smaller than the 18dp menu icons, so it stays a compact
 * trailing action on a preset row.
 */
val deletePresetIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DeleteOutline, contentDescription = "Delete preset", modifier = Modifier.size(16.dp), tint = Color(0xFFEF4444))
}

val backToMenuRowSecond: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
        Spacer(Modifier.width(6.dp))
        Text("Back to Menu", color = Color(0xFF38BDF8), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * lineHeight of 14sp for 11sp text keeps the lines close together when this long notice wraps.
 */
val streamModeOnText: @Composable () -> Unit = {
    Text("Stream Mode is ON (Pure Black #000000 overrides all themes for OBS)", color = Color(0xFF38BDF8), fontSize = 11.sp, lineHeight = 14.sp)
}

/**
 * RowScope receiver: the enclosing row places Icon, a 4dp Spacer and Text side by side. Reordering
 * these calls reorders them on screen.
 */
val doneEditingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, contentDescription = "Done Editing Layout", modifier = Modifier.size(15.dp), tint = Color(0xFF38BDF8))
    Spacer(Modifier.width(4.dp))
    Text("Done", color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Same limit wording as noSavedLayoutsText but different text, so the two messages need separate
 * edits.
 */
val noPresetsSavedText: @Composable () -> Unit = {
    Text("No presets saved yet (up to 5)", color = Color.Gray, fontSize = 12.sp)
}

val deletePresetIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.DeleteOutline, contentDescription = "Delete preset", modifier = Modifier.size(16.dp), tint = Color(0xFFEF4444))
}

val streamModeOverridesText: @Composable () -> Unit = {
    Text("Stream Mode overrides themes with pure black for OBS.", color = Color(0xFF38BDF8), fontSize = 11.sp, lineHeight = 14.sp)
}

val simulateVoiceCommandWhiteTextAlt: @Composable () -> Unit = {
    Text("Simulate Voice Command", color = Color.White, fontSize = 13.sp)
}

val simulateVoiceCommandIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Keyboard, contentDescription = "Simulate Voice Command", modifier = Modifier.size(16.dp), tint = Color(0xFF94A3B8))
}

/**
 * Close icon at 14dp with its own tint, set apart from the gray dismissIcon below.
 */
val dismissStreamHijackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Dismiss Stream Hijack Warning", modifier = Modifier.size(14.dp), tint = Color(0xFFFDE68A))
}

/**
 * Black bold 11sp label for a compact button. It is the only button content here that sets a
 * fontSize.
 */
val enterIpButtonContent: @Composable RowScope.() -> Unit = {
    Text("Enter IP", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

val dismissIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Dismiss", modifier = Modifier.size(14.dp), tint = Color.Gray)
}

/**
 * No fontSize is given, so the size comes from the surrounding text style rather than a fixed
 * value.
 */
val connectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Connect", color = Color.Black, fontWeight = FontWeight.Bold)
}

val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.Gray)
}

val playStationIpAddressText: @Composable () -> Unit = {
    Text("PlayStation IP Address", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * No colour or size is set, so Material3 Text takes them from the current text style and content
 * colour. This lets a text-field label follow the field's focused and unfocused styling.
 */
val consoleIpAddressText: @Composable () -> Unit = {
    Text("Console IP Address")
}

/**
 * Sample address shown as placeholder text only. It is not parsed or checked here.
 */
val ipExampleText: @Composable () -> Unit = {
    Text("e.g. 192.168.1.150")
}

val cancelButtonContentAlt: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.Gray)
}

val layoutNameLabelText: @Composable () -> Unit = {
    Text("Layout Name (e.g., Sprint, Quali)")
}

/**
 * States a 24-character limit as supporting text. This lambda does not enforce the limit.
 */
val maxCharactersText: @Composable () -> Unit = {
    Text("Max 24 characters")
}

val updateTokenButtonContent: @Composable RowScope.() -> Unit = {
    Text("Update Token", fontWeight = FontWeight.Bold)
}

val dismissButtonContent: @Composable RowScope.() -> Unit = {
    Text("Dismiss", color = Color.Gray)
}

/**
 * Decorative 28dp key icon with a null contentDescription, the largest icon in this object,
 * fitting a dialog header position.
 */
val keyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFF38BDF8))
}

val okButtonContent: @Composable RowScope.() -> Unit = {
    Text("OK", color = Color(0xFF38BDF8))
}

/**
 * Renders nothing. Passing it fills a required slot while leaving that area empty.
 */
val emptyContent: @Composable () -> Unit = {}

/**
 * Red variant of the Cancel button content, unlike the gray cancelButtonContent.
 */
val cancelButtonContentRed: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color(0xFFEF4444))
}

/**
 * 18sp bold title, larger than the 16sp selectTrackLayoutText, so the two track headings differ in
 * size.
 */
val multipleTrackLayoutsText: @Composable () -> Unit = {
    Text("Multiple Track Layouts Detected", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

val emptyContentAlt: @Composable () -> Unit = {}

val cancelButtonContentRedAlt: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color(0xFFEF4444))
}

val selectTrackLayoutText: @Composable () -> Unit = {
    Text("Select Track Layout", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Gray 13sp placeholder for a search field, shown in the field while its input is empty.
 */
val searchTrackLayoutText: @Composable () -> Unit = {
    Text("Search track layout...", color = Color.Gray, fontSize = 13.sp)
}

}
