package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

/**
 * Header row with back, an optional home button, then a divider; it draws no title itself.
 */
@Composable
fun TelemetryComparisonScreen(
    onBack: () -> Unit,
) {
    // A null value from this composition local hides the home button, so the divider then follows
    // the back button directly.
    val navigateToHome = LocalNavigateToHome.current

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The hand cursor appears only under a hovering pointer.
        IconButton(
            onClick = onBack,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back to Headset",
                tint = Color.White,
            )
        }
        // Home button only when a home navigation is provided
        if (navigateToHome != null) {
            IconButton(
                onClick = navigateToHome,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Home",
                    tint = Color.White,
                )
            }
        }
        // Spacers on both sides keep the 1 dp divider 6 dp from the icons and from anything placed
        // after this row.
        Spacer(Modifier.width(6.dp))

        // Visual break
        Box(
            Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.2f))
        )

        Spacer(Modifier.width(6.dp))
    }
}
