/*
 * Builds the dark, 56dp-high bar shown across the top of a screen. From left to right it holds
 * optional menu, back and home buttons, then a title that fills the remaining width, then a
 * colored dot and label for the telemetry state, an optional clock, and an optional name with a
 * profile avatar. Each optional part appears only when its callback is non-null or its text is
 * non-blank.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.i18n.StringKey
import com.garnonex.pitcrewhub.i18n.stringRes
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

/**
 * The bar at the top of each screen: drawer menu, back, home, title, telemetry status, the time,
 * and the profile avatar with the driver's name. Its icons are the compiled lambdas in
 * ComposableSingletons$AppTopBarKt, so this file declares no composable lambda of its own.
 */
@Composable
fun AppTopBar(
    title: String,
    onMenuClick: (() -> Unit)? = null,
    onBackClick: (() -> Unit)? = null,
    onNavigateToHome: (() -> Unit)? = null,
    telemetryStatus: TelemetryStatus = TelemetryStatus.Disconnected,
    currentTime: String = "",
    onNavigateToProfile: (() -> Unit)? = null,
    displayName: String? = null
) {
    // Neither this when nor the label's when below has an else branch. Adding a TelemetryStatus
    // value therefore stops compilation until both a color and a label are supplied here.
    val statusColor = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> Color(0xFFEF4444)
        TelemetryStatus.Connecting -> Color(0xFF3B82F6)
        TelemetryStatus.Connected -> Color(0xFF10B981)
        TelemetryStatus.NoSignal -> Color(0xFF94A3B8)
    }
    val statusLabel = when (telemetryStatus) {
        TelemetryStatus.Disconnected -> stringRes(StringKey.STATUS_DISCONNECTED)
        TelemetryStatus.Connecting -> stringRes(StringKey.STATUS_CONNECTING)
        TelemetryStatus.Connected -> stringRes(StringKey.STATUS_CONNECTED)
        TelemetryStatus.NoSignal -> stringRes(StringKey.STATUS_NO_SIGNAL)
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).background(Color(0xFF1E293B)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each navigation button is drawn only when its callback is non-null, so a screen hides
        // one by passing null. Those present keep the order menu, back, home.
        if (onMenuClick != null) {
            IconButton(onClick = onMenuClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand), content = `ComposableSingletons$AppTopBarKt`.menuIcon)
        }
        if (onBackClick != null) {
            IconButton(onClick = onBackClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand), content = `ComposableSingletons$AppTopBarKt`.backIcon)
        }
        if (onNavigateToHome != null) {
            IconButton(onClick = onNavigateToHome, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand), content = `ComposableSingletons$AppTopBarKt`.homeIcon)
        }
        // weight(1f) gives the title all leftover width, which pushes the status, time and profile
        // to the right edge. With one line and an ellipsis, a long title is cut short instead of
        // crowding them out.
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
        )
        // This is an 8dp circle filled with the statusColor chosen above. For example, Connected
        // paints it green.
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
        Spacer(Modifier.width(6.dp))
        Text(statusLabel, color = Color(0xFF94A3B8), fontSize = 12.sp)
        // The default empty string, or a whitespace-only time, hides both the time text and its
        // leading spacer.
        if (currentTime.isNotBlank()) {
            Spacer(Modifier.width(16.dp))
            Text(currentTime, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // The name is shown only when a profile callback exists. A null or blank displayName drops
        // just the name and its spacer, and the avatar still shows.
        if (onNavigateToProfile != null) {
            Spacer(Modifier.width(16.dp))
            if (!displayName.isNullOrBlank()) {
                Text(displayName, color = Color.White, fontSize = 13.sp, maxLines = 1)
                Spacer(Modifier.width(8.dp))
            }
            UserProfileAvatar(onAvatarClicked = onNavigateToProfile, size = 32.dp)
        }
    }
}
