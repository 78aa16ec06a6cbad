package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Formats milliseconds as mm:ss.t; non-positive values give "00:00.0".
private fun formatMsToTimer(ms: Int): String {
    if (ms <= 0) return "00:00.0"
    // Digits are truncated, not rounded; for example, 83456 ms gives 1 minute, 23 seconds and 4
    // tenths, shown as "01:23.4". Past 99 minutes the field widens.
    val m = ms / 60000
    val s = (ms % 60000) / 1000
    val tenth = (ms % 1000) / 100
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}.${tenth}"
}

// White label prefixed with "+".
@Composable
private fun CardHeaderLine(label: String) {
    Text(
        text = "+ $label",
        color = Color.White,
        fontSize = 14.sp
    )
}

// A comparison card row with controls to move the card left/right or remove it.
@Composable
private fun ComparisonCardRow(
    cardLabel: String,
    index: Int,
    activeCards: SnapshotStateList<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the label take the spare width, which keeps the buttons at the right
        // edge.
        Text(
            text = cardLabel,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 13.sp
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first card has no left neighbour, so it gets no back arrow.
            if (index > 0) {
                IconButton(
                    onClick = remember(index) {
                        {
                            // The swap writes both slots of the snapshot list in place, so the
                            // change shows on the next recomposition.
                            val temp = activeCards[index]
                            activeCards[index] = activeCards[index - 1]
                            activeCards[index - 1] = temp
                        }
                    },
                    modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.Gray) }
                )
            }
            // The last card has no right neighbour, so it gets no forward arrow.
            if (index < activeCards.size - 1) {
                IconButton(
                    onClick = remember(index) {
                        {
                            val temp = activeCards[index]
                            activeCards[index] = activeCards[index + 1]
                            activeCards[index + 1] = temp
                        }
                    },
                    modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.Gray) }
                )
            }
            // Removal shifts every later card down one index, so those rows recompose with new
            // indices.
            IconButton(
                onClick = remember(index) { { activeCards.removeAt(index) } },
                modifier = Modifier.size(24.dp).pointerHoverIcon(PointerIcon.Hand),
                content = { Icon(Icons.Default.Close, null, tint = Color.DarkGray) }
            )
        }
    }
}
