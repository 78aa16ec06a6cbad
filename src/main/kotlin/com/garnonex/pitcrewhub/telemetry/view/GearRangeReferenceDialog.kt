/*
 * Shows a dialog of reference slides that explain the gear history chart and credit the projects
 * it builds on. GearRangeReferenceDialog keeps one slide index in state, reads the heading and
 * body for that index from GEAR_RANGE_SLIDES, and renders them with a close button, a page counter
 * and slot-dependent navigation buttons. The small private composables only supply icon and label
 * content for those buttons and link rows. On the last slide two clickable rows open repository
 * URLs taken from OpenSourceCatalog through the platform URI handler.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.about.model.OpenSourceCatalog

/**
 * Fills the title row's IconButton; the 20dp size and muted slate tint keep the close control
 * smaller and quieter than the heading beside it.
 */
@Composable
private fun CloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close dialog and return to dashboard",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF94A3B8)
    )
}

/**
 * RowScope receiver means these helpers can only be called inside a Row-scoped content lambda,
 * such as a Button's.
 */
@Composable
private fun RowScope.PreviousSlideButtonContent() {
    // The AutoMirrored arrow flips in right-to-left layouts, so it still points toward the start
    // edge.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Previous Slide",
        modifier = Modifier.size(14.dp)
    )
    // A fixed 4dp gap separates icon and label; the Next button uses the same width so both
    // navigation buttons look balanced.
    Spacer(modifier = Modifier.width(4.dp))
    Text("Prev", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.NextSlideButtonContent() {
    // The text comes before the icon so the arrow sits on the outer edge, mirroring the Prev
    // button.
    Text("Next", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.width(4.dp))
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = "Next Slide",
        modifier = Modifier.size(14.dp)
    )
}

/**
 * Text-only label for the confirm slot on the last slide, where that button calls onDismiss
 * instead of advancing.
 */
@Composable
private fun RowScope.BackToDashboardButtonContent() {
    Text(
        "Back to Dashboard",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The two link icons differ only in contentDescription, which lets screen readers tell the targets
 * apart.
 */
@Composable
private fun OpenGt7ShiftToneGitHubIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = "Open GT7ShiftTone GitHub",
        modifier = Modifier.size(16.dp),
        tint = Color(0xFF38BDF8)
    )
}

@Composable
private fun OpenGt7telemetryGitHubIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = "Open gt7telemetry GitHub",
        modifier = Modifier.size(16.dp),
        tint = Color(0xFF38BDF8)
    )
}

/** The reference guide's slides: how the gear history chart reads, and where its ideas come from. */
private val GEAR_RANGE_SLIDES = listOf(
    "Reading the chart" to "Each line step is a gear (G1 at the bottom, G8 at the top) over the chosen time range, " +
        "newest on the right. The dot marks the gear you are in now.",
    "Shift markers" to "Every upshift is marked with the peak RPM reached in the gear you left. Green: within 1% of " +
        "the target shift RPM. Red: above it (over-revving). Blue: below it (an early shift).",
    "Target RPM" to "The target is the car's own optimal shift point for that gear when the car is known, else the " +
        "game's rev warning, else 98% of the rev limiter.",
    "Credits" to "The shift points and the telemetry layout build on these open projects."
)

/**
 * The gear history card's reference guide: slides stepped with Prev and Next, the last one
 * linking to the projects it builds on.
 */
@Composable
fun GearRangeReferenceDialog(onDismiss: () -> Unit) {
    // Zero-based index into GEAR_RANGE_SLIDES; remember keeps it across recompositions, but it
    // starts again at 0 each time the dialog enters composition. Prev is shown only when slide > 0
    // and Next only when slide < lastIndex, so with four slides the index stays within 0..3 and
    // never goes out of bounds.
    var slide by remember { mutableIntStateOf(0) }
    // Destructures the (heading, body) Pair for the current slide; this lookup depends on the
    // range kept by the button conditions.
    val (heading, body) = GEAR_RANGE_SLIDES[slide]
    // Read here in composable scope because the clickable lambdas below are not composable and
    // cannot read a CompositionLocal themselves.
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the heading take the remaining width, so the close button stays
                // pinned at the end even when the heading is long.
                Text(heading, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Uses the same callback as a tap outside the dialog, so every way of closing it
                // behaves alike.
                IconButton(onClick = onDismiss) { CloseIcon() }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(body, color = Color(0xFFCBD5E1), fontSize = 13.sp)
                // The link rows are shown only on the final slide, which is the "Credits" entry at
                // index 3.
                if (slide == GEAR_RANGE_SLIDES.lastIndex) {
                    // fillMaxWidth with clickable makes the whole row the tap target, not just the
                    // text or the icon.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri(OpenSourceCatalog.SHIFTONE_REFERENCE.repositoryUrl) }
                    ) {
                        // weight(1f) pushes the open-in-new icon to the row's end edge, matching
                        // the layout of the title row.
                        Text(OpenSourceCatalog.SHIFTONE_REFERENCE.projectName, color = Color(0xFF38BDF8), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        OpenGt7ShiftToneGitHubIcon()
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri(OpenSourceCatalog.GT7_DASHBOARD_REFERENCE.repositoryUrl) }
                    ) {
                        Text(OpenSourceCatalog.GT7_DASHBOARD_REFERENCE.projectName, color = Color(0xFF38BDF8), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        OpenGt7telemetryGitHubIcon()
                    }
                }
                // One-based counter for display, so index 0 reads "1 / 4" and the last slide reads
                // "4 / 4".
                Text("${slide + 1} / ${GEAR_RANGE_SLIDES.size}", color = Color.Gray, fontSize = 11.sp)
            }
        },
        dismissButton = {
            if (slide > 0) TextButton(onClick = { slide-- }) { PreviousSlideButtonContent() }
        },
        confirmButton = {
            if (slide < GEAR_RANGE_SLIDES.lastIndex) TextButton(onClick = { slide++ }) { NextSlideButtonContent() }
            else TextButton(onClick = onDismiss) { BackToDashboardButtonContent() }
        },
        containerColor = Color(0xFF1E293B)
    )
}
