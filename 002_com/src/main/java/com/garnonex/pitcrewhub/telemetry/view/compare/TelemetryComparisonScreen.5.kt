package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

// Layout menu button in the row, with the dropdown for choosing which comparison cards are shown.
@Composable
private fun RowScope.comparisonRowContent(
    showLayoutMenu: MutableState<Boolean>,
    allPossibleComparisonCards: List<ComparisonCard>,
    activeCards: SnapshotStateList<ComparisonCard>
) {
    // The Box gives the DropdownMenu a parent to anchor to, so the menu opens at the icon button
    // rather than elsewhere in the row.
    Box(
        modifier = Modifier
    ) {
        // The button only ever opens the menu.
        IconButton(
            onClick = { showLayoutMenu.value = true },
            content = {
                Icon(Icons.Default.ViewModule, "Add Comparisons")
            },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        )

        // Visibility follows showLayoutMenu alone, so the button, a dismiss tap or the menu
        // content can each open or close it by writing that one state.
        DropdownMenu(
            expanded = showLayoutMenu.value,
            onDismissRequest = { showLayoutMenu.value = false },
            modifier = Modifier
                .background(Color(0xFF1E293B))
                .border(1.dp, Color.DarkGray)
                .width(260.dp),
        ) {
            // Receives the same state, so it can close the menu too.
            comparisonMenuContent(
                allPossibleCards = allPossibleComparisonCards,
                activeCards = activeCards,
                showLayoutMenu = showLayoutMenu,
            )
        }
    }
}
