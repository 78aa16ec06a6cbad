package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Prompt that asks the user to reconnect crew chief audio routing and shows
// the last Discord voice server and channel names.
internal object `ComposableSingletons$AppKt` {

    /**
     * Takes State holders rather than plain strings and reads .value only while composing, so a
     * changed name recomposes this prompt.
     */
    @Composable
    private fun DiscordVoiceReconnectPrompt(
        discordVoiceLastGuildName: State<String?>,
        discordVoiceLastChannelName: State<String?>,
    ) {
        Column {
            Text(
                "Would you like to reconnect your crew chief audio routing to your previous Discord voice channel?",
                color = Color.LightGray,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Clip comes before background so the fill follows the 8dp rounded corners. The border
            // reuses the same shape so the two line up, and padding comes last so the text sits
            // inside the border.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Color(
                                0xFF0F1E36,
                            ),
                        )
                        .border(
                            1.dp,
                            Color(
                                0xFF3B82F6,
                            ),
                            RoundedCornerShape(8.dp),
                        )
                        .padding(12.dp),
            ) {
                // A null server name shows "Unknown" rather than the text "null".
                Text(
                    "Server: ${discordVoiceLastGuildName.value ?: "Unknown"}",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // Uses the same null fallback as the server line.
                Text(
                    "Channel: ${discordVoiceLastChannelName.value ?: "Unknown"}",
                    color = Color(
                        0xFF38BDF8,
                    ),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
