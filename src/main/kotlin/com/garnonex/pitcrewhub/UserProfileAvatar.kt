/*
 * Draws a circular, clickable avatar that shows a shared bitmap from AvatarManager, and a small
 * gradient "TG" badge whose dimensions all scale from one factor. The avatar reads
 * AvatarManager.avatarBitmap as observed state and asks for a load when it enters composition, so
 * it redraws once the bitmap arrives. Until then, only the grey circle and its border show. The
 * badge holds no state.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UserProfileAvatar(
    onAvatarClicked: () -> Unit, // click listener
    modifier: Modifier = Modifier,
    size: Dp = 28.dp
) {
    // This delegated read subscribes the avatar to the shared bitmap, so a load started by any
    // caller redraws it.
    val avatarBitmap by AvatarManager.avatarBitmap

    // Ensure avatar loads
    LaunchedEffect(Unit) {
        AvatarManager.loadAvatar()
    }

    //  LOGIC: Calculate border thickness automatically based on size
    // If size is large (like 160.dp), use 4.dp. If small, use 1.5.dp.
    val borderThickness = if (size > 100.dp) 4.dp else 1.5.dp

    // The clip comes before the background, border and clickable, so each of them is drawn inside
    // the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF334155))
            // DYNAMIC BORDER
            .border(
                width = borderThickness,
                color = Color(0xFF38BDF8),
                shape = CircleShape
            )
            .clickable { onAvatarClicked() }
            .pointerHoverIcon(PointerIcon.Hand)
        ,
        contentAlignment = Alignment.TopStart
    ) {
        // Render Bitmap
        if (avatarBitmap != null) {
            // The image fills the Box, and the parent's circular clip crops its corners.
            Image(
                bitmap = avatarBitmap!!,
                contentDescription = "User Profile Picture",
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
fun ProBadge(modifier: Modifier = Modifier, scaleFactor: Float = 1.0f) {
    // The amber gradient runs left to right across the badge's own width.
    val brush = Brush.horizontalGradient(
        listOf(Color(0xFFF59E0B), Color(0xFFD97706))
    )

    // Every size derives from scaleFactor. At 2.0, the corner radius and horizontal padding are
    // 8.dp, the vertical padding is 2.dp, and the icon and text are 14.
    Box(
        modifier = modifier
            .background(brush, RoundedCornerShape((4 * scaleFactor).dp))
            .padding(horizontal = (4 * scaleFactor).dp, vertical = (1 * scaleFactor).dp), // Scaled padding
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy((2 * scaleFactor).dp)) {
            // The icon and the text share the same base of 7, so the star keeps pace with the text
            // at any scale.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = "\"Test-group\"(TG) version",
                modifier = Modifier.size((7 * scaleFactor).dp), // Scaled Icon
                tint = Color.Black
            )
            Text(
                text = "TG",
                color = Color.Black,
                fontSize = (7 * scaleFactor).sp, // Scaled Text
                fontWeight = FontWeight.Bold
            )
        }
    }
}
