package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Discord Voice Token Expired Prompt Component.
 */
@Composable
private fun DiscordVoiceTokenExpiredPrompt(
    message: String?,
    isReauthenticating: Boolean,
    remainingSeconds: Int,
    onCancelReauth: () -> Unit,
    onStartReauth: () -> Unit
) {
    // Background and border use the same 10.dp shape so the outline follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2D1E12), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFF59E0B), RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The content description gives screen readers a label for the warning icon.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "Expired",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFF59E0B)
            )
            Text(
                text = "Discord Session Expired",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
        }
        
        // Only null selects the default text; an empty string is shown as-is, leaving a blank
        // line.
        Text(
            text = message ?: "Your Discord authorization has expired or is invalid. Please re-authenticate to connect voice channels.",
            color = Color(0xFFFED7AA),
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        
        // Exactly one of the two actions is on screen at a time: Cancel while waiting,
        // Re-authenticate otherwise.
        if (isReauthenticating) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFFF59E0B)
                )
                // The value is shown unclamped and is never counted down here, so the caller must
                // update it; 45 renders as "Waiting for authentication (45s)...".
                Text(
                    text = "Waiting for authentication (${remainingSeconds}s)...",
                    color = Color.White,
                    fontSize = 13.sp
                )
                TextButton(onClick = onCancelReauth) {
                    Text("Cancel", fontSize = 12.sp, color = Color(0xFFDE743D))
                }
            }
        } else {
            // The hand cursor appears only when a mouse pointer hovers over the button.
            Button(
                onClick = onStartReauth,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5865F2)
                )
            ) {
                Text("Re-authenticate", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
