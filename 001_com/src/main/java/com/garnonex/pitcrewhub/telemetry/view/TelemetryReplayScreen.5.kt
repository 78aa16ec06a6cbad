package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of the card list: the label, then move and remove buttons that pass the edited order,
 * isTablet and the scope to updateAndSaveLayout.
 */
@Composable
private fun ReplayCardRow(
    cardLabel: String, 
    index: Int,
    isTablet: Boolean,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    activeCards: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    // Applies and persists the reordered card list
    updateAndSaveLayout: (Boolean, androidx.compose.runtime.snapshots.SnapshotStateList<String>, kotlinx.coroutines.CoroutineScope, List<String>) -> Unit
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take the spare width, so the buttons stay at the right edge.
        androidx.compose.material3.Text(
            text = cardLabel,
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.Top,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)
        ) {
            // Each button edits a copy made with toMutableList, so activeCards is not mutated
            // directly and the new order reaches it only through updateAndSaveLayout. The up
            // button swaps with the previous card. For example, [A, B, C] at index 1 becomes [B,
            // A, C]. The index > 0 guard keeps list[index - 1] in range, so the first row has no
            // up button.
            if (index > 0) {
                androidx.compose.material3.IconButton(
                    onClick = {
                        val list = activeCards.toMutableList()
                        val temp = list[index]
                        list[index] = list[index - 1]
                        list[index - 1] = temp
                        updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                    },
                    modifier = Modifier.size(24.dp)
                        .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.KeyboardArrowUp,
                        contentDescription = "Move Up",
                        tint = androidx.compose.ui.graphics.Color.Gray
                    )
                }
            }
            // The last row gets no down button, which keeps list[index + 1] in range. With a
            // single card, neither move button is shown.
            if (index < activeCards.size - 1) {
                androidx.compose.material3.IconButton(
                    onClick = {
                        val list = activeCards.toMutableList()
                        val temp = list[index]
                        list[index] = list[index + 1]
                        list[index + 1] = temp
                        updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                    },
                    modifier = Modifier.size(24.dp)
                        .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.KeyboardArrowDown,
                        contentDescription = "Move Down",
                        tint = androidx.compose.ui.graphics.Color.Gray
                    )
                }
            }
            // Remove is always shown. Removing the only card passes an empty list to
            // updateAndSaveLayout.
            androidx.compose.material3.IconButton(
                onClick = {
                    val list = activeCards.toMutableList()
                    list.removeAt(index)
                    updateAndSaveLayout(isTablet, activeCards, coroutineScope, list)
                },
                modifier = Modifier.size(24.dp)
                    .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
            ) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.Close,
                    contentDescription = "Remove",
                    tint = androidx.compose.ui.graphics.Color.Gray
                )
            }
        }
    }
}
