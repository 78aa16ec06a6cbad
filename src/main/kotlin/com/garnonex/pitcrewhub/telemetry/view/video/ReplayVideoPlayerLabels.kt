/*
 * Supplies the fixed text and icon contents for the video player's buttons. Each function is a
 * RowScope extension, so it can only be called inside a Row, which lays its icon, spacer and text
 * out side by side. Only the download and system-player labels set a text colour.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.DownloadVlcLabel() {
    Text(
        text = "Download VLC (Free)",
        color = Color.White,
        fontSize = 12.sp
    )
}

@Composable
internal fun RowScope.OpenInSystemPlayerLabel() {
    Text(
        text = "Open in System Player",
        color = Color(0xFF38BDF8),
        fontSize = 12.sp
    )
}

@Composable
internal fun RowScope.ExternalPlayerLabel() {
    // Neither the icon nor the text sets a colour, so both follow the surrounding content colour,
    // and the content description names the icon for accessibility.
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in External Player", modifier = Modifier.size(12.dp))
    // The 4.dp gap keeps the icon from touching the label text; the same spacing is used in
    // SetAsLapStartLabel.
    Spacer(Modifier.width(4.dp))
    Text("External", fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun RowScope.SetAsLapStartLabel() {
    Icon(
        imageVector = Icons.Default.Timer,
        contentDescription = null,
        modifier = Modifier.size(13.dp),
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Set as Lap Start",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
