package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.LocalNavigateToHome

// Back button, optional home button and a thin vertical divider.
@Composable
private fun TelemetryComparisonNavigationIcons(
    onBack: () -> Unit
) {
    val navigateToHome = LocalNavigateToHome.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The hand cursor appears only with a hovering pointer such as a mouse.
        IconButton(onClick = onBack, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
        }
        // The home button renders only when a provider supplies LocalNavigateToHome; a null value
        // hides it, leaving just the back button.
        if (navigateToHome != null) {
            IconButton(onClick = navigateToHome, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                Icon(Icons.Default.Home, null, tint = Color.White)
            }
        }
        // Equal 6dp gaps on both sides center the 1dp-wide, 18dp-tall divider between the icons
        // and whatever follows this row.
        Spacer(Modifier.width(6.dp))
        Box(Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.2f)))
        Spacer(Modifier.width(6.dp))
    }
}
