package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.net.URI

// Card content of the replay player's fallback: a centred message that the VLC
// engine is missing, a button that opens the VLC download page, and, when the
// local replay file exists, a button that opens that file externally.
@Composable
private fun ColumnScope.ReplayVideoPlayerContent(
    cleanLocalPath: String,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 440 dp cap keeps the wrapped explanation readable on wide cards.
        Column(
            modifier = Modifier.widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.VideocamOff,
                contentDescription = "VLC Not Found",
                tint = Color(0xFFF59E0B),
                modifier = Modifier.size(48.dp)
            )
            Text(
                text = "VLC Media Engine Required",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            // horizontalAlignment only centres the text block inside the column, so
            // TextAlign.Center is still needed to centre each wrapped line.
            Text(
                text = "PitCrewHub uses the open-source VLC engine for fast, hardware-accelerated desktop video synchronization. Please install VLC to enable integrated video playback.",
                color = Color.LightGray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        try {
                            // Desktop.getDesktop() throws when the platform has no desktop
                            // support, and browse() can fail if no browser is registered. Catching
                            // here keeps a click from taking down the UI, but the failure only
                            // reaches stdout, so the user sees nothing happen.
                            Desktop.getDesktop().browse(URI.create("https://www.videolan.org/vlc/"))
                        } catch (e: Exception) {
                            println("Failed to open VLC download website: ${e.message}")
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48)),
                    shape = RoundedCornerShape(6.dp)
                ) {
                }
                
                // Relative paths resolve against the process working directory. The existence
                // check runs during composition, so the second button only appears or disappears
                // when this content recomposes, not when the file changes on disk.
                val localFile = File(cleanLocalPath)
                if (localFile.exists()) {
                    OutlinedButton(
                        onClick = {
                            try {
                                // Opens the file with the OS default application for its type. The
                                // file may have been deleted since the composition check, in which
                                // case open() throws and the catch logs it.
                                Desktop.getDesktop().open(localFile)
                            } catch (e: Exception) {
                                println("Failed to open external file: ${e.message}")
                            }
                        },
                        border = BorderStroke(1.dp, Color(0xFF38BDF8)),
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    ) {
                    }
                }
            }
        }
    }
}
