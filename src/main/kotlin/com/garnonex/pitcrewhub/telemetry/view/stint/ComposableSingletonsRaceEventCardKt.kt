/*
 * Holds composable content blocks as top-level values, so each lambda is built once and can be
 * passed as slot content without being recreated. Two are bare icons at 13.dp; three are
 * icon-plus-text rows with vertically centred children, whose padding, spacing, icon size and font
 * size set each label's compactness.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoCall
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
 * A collection of singleton lambdas used by functions in RaceEventCard.kt
 */
internal val editRaceIcon: @Composable () -> Unit = {
  Icon(Icons.Default.Edit, "Edit Race", Modifier.size(13.dp), Color.White.copy(alpha = 0.6f))
}

/**
 * Same size as the edit icon, but its own fixed colour at 0.7 alpha, where the edit icon uses
 * white at 0.6.
 */
internal val deleteRaceIcon: @Composable () -> Unit = {
  Icon(Icons.Default.Delete, "Delete Race", Modifier.size(13.dp), Color(0xFFEF4444).copy(alpha = 0.7f))
}

/**
 * Uses 8.dp/4.dp padding and 4.dp spacing, the same layout as shareToDiscordLabel.
 */
internal val addVideoLinksLabel: @Composable () -> Unit = {
  val defaultCaptionColor = Color(0xFF38BDF8)
  Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
    // The content description is what accessibility services read for this icon.
    Icon(Icons.Default.VideoCall, "Add Video Links", Modifier.size(14.dp), defaultCaptionColor)
    // Only the icon takes the caption colour, while the text stays light grey.
    Text("+ Video Links", color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }
}

internal val shareToDiscordLabel: @Composable () -> Unit = {
  val discordBlurple = Color(0xFF5865F2)
  Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
    // Only the icon is tinted with discordBlurple.
    Icon(Icons.Default.Share, "Share Race Overview to Discord", Modifier.size(14.dp), discordBlurple)
    // Bold white text, where the video label uses SemiBold light grey.
    Text("Share to Discord", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
}

/**
 * Every dimension is one step smaller than the other labels: 6.dp/3.dp padding, 3.dp spacing, a
 * 12.dp icon and 10.sp text.
 */
internal val pitInOutLabel: @Composable () -> Unit = {
  val defaultCaptionColor = Color(0xFF38BDF8)
  Row(Modifier.padding(horizontal = 6.dp, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Default.CallSplit, "Split Stint / Mark Pit Stops", Modifier.size(12.dp), defaultCaptionColor)
    // Unlike the video label, the text shares the icon's caption colour.
    Text("Pit In/Out", color = defaultCaptionColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
  }
}
