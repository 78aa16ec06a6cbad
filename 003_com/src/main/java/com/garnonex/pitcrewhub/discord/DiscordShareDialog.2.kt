/*
 * Shows a modal dialog for sharing something to a Discord channel, with the caller supplying the
 * title, an options slot and callbacks. The function keeps its selection, loading and sharing
 * state in remembered values, and the dialog card stacks the title, the caller's options and an
 * optional result message.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garnonex.pitcrewhub.DiscordShareTarget

@Composable
fun DiscordShareDialog(
    title: String,
    onDismissRequest: () -> Unit,
    optionsContent: @Composable () -> Unit = {},
    onConfirmShare: (guild: DiscordGuild, channel: DiscordChannel) -> Unit
) {
    val topTargets by produceState(initialValue = emptyList<DiscordShareTarget>()) { }

    // Discord target selection state
    var selectedTarget by remember { mutableStateOf<DiscordShareTarget?>(null) }
    // Values held by remember survive recomposition but start again from their initial values each
    // time the dialog enters composition anew.
    var isBrowsingAll by remember { mutableStateOf(false) }

    // Discord target loading state
    var hasLoadedTargets by remember { mutableStateOf(false) }
    var guilds by remember { mutableStateOf<List<DiscordGuild>>(emptyList()) }
    var selectedGuild by remember { mutableStateOf<DiscordGuild?>(null) }
    var channels by remember { mutableStateOf<List<DiscordChannel>>(emptyList()) }
    var selectedChannel by remember { mutableStateOf<DiscordChannel?>(null) }
    var isLoadingGuilds by remember { mutableStateOf(false) }
    var isLoadingChannels by remember { mutableStateOf(false) }

    // Sharing state
    var isSharing by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf<String?>(null) }

    // Coroutines launched from this scope are tied to the dialog's composition and are cancelled
    // when it leaves.
    val scope = rememberCoroutineScope()

    // With default dialog properties, onDismissRequest fires on a back press or a tap outside the
    // card. Closing the dialog is left to the caller.
    Dialog(onDismissRequest = onDismissRequest) {
        // Padding comes after the fill modifiers, so it sits inside the 96% by 92% size and insets
        // the card by 8dp.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f)
                .padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)),
            border = BorderStroke(1.dp, Color(0x35FFFFFF)),
        ) {
            // Card content is laid out as a column, so the title, options and message stack top to
            // bottom.
            Text(
                text = title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )

            // With the default empty lambda, this slot adds nothing.
            optionsContent()

            // The message line is drawn only while resultMessage is non-null. Setting it back to
            // null removes it.
            resultMessage?.let { Text(text = it, color = Color.White) }
        }
    }
}
