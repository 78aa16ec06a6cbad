package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One Home card: the icon on a tile in its group's colour, the title under it, and a "TG" badge
 * for test-group entries. Flagship entries get the larger tile.
 */
@Composable
fun ImageMenuIcon(
    title: String,
    icon: ImageVector,
    tint: Color,
    showBadge: Boolean,
    isFlagship: Boolean,
    widthMultiplier: Float,
    scaleFactor: Float,
    onClick: () -> Unit
) {
    val tileSize = (if (isFlagship) 72 else 56) * scaleFactor
    Column(
        modifier = Modifier
            .width((96 * widthMultiplier * scaleFactor).dp)
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(tileSize.dp)
                .background(tint.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = title, tint = tint, modifier = Modifier.size((tileSize * 0.5f).dp))
            if (showBadge) {
                Text(
                    "TG",
                    color = Color.Black,
                    fontSize = (8 * scaleFactor).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(Color(0xFFF59E0B), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp)
                )
            }
        }
        Spacer(Modifier.height((6 * scaleFactor).dp))
        Text(
            title,
            color = Color.White,
            fontSize = (11 * scaleFactor).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
