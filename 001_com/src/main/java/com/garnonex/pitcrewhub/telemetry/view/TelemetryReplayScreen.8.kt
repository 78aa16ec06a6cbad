package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.localNavigateToHome
import com.garnonex.pitcrewhub.data.SavedLapEntity

// Top bar actions of the replay screen: back and navigate-home buttons followed by a divider.
@Composable
private fun ReplayTopBarActions(maximizedCardId: MutableState<String?>, onBack: () -> Unit) {
    val navigateToHome = localNavigateToHome.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Back goes through onMaximizedBack with the maximized card state instead of calling
        // onBack directly.
        IconButton(
            onClick = { onMaximizedBack(onBack, maximizedCardId) },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.White
            )
        }
        // The Home button is shown only when the enclosing composition provides a non-null
        // navigateToHome, so screens without a home route get just the Back button.
        if (navigateToHome != null) {
            IconButton(onClick = navigateToHome, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Home",
                    tint = Color.White,
                )
            }
        }
        // Equal 6 dp gaps on both sides keep the 1 dp divider centred between the buttons and the
        // title.
        Spacer(Modifier.width(6.dp))
        // Thin vertical divider
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(18.dp)
                .background(Color.White.copy(alpha = 0.2f))
        )
        Spacer(Modifier.width(6.dp))
    }
}

/**
 * A centred two-line title: the screen title above the car name and lap time.
 */
@Composable
private fun ReplayTitleColumn(
    lap: com.garnonex.pitcrewhub.data.SavedLapEntity,
    formattedLapTime: String,
    screenTitle: String
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = screenTitle,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The lap time is already formatted by the caller, so it appears here exactly as passed.
        Text(
            text = "${lap.carName}  •  Lap Time: $formattedLapTime",
            color = Color(0xFF38BDF8),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
