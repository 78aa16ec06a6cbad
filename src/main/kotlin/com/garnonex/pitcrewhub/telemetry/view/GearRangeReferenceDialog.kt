package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
