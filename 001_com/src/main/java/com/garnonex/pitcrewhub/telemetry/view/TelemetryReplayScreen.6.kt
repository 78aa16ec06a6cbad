package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.isMobilePlatform
import kotlinx.coroutines.CoroutineScope

// Content of the layout dropdown: cards that can still be added, the active cards in
// order, and a reset to the default layout.
@Composable
private fun ColumnScope.ReplayLayoutMenuContent(
    isTablet: Boolean,
    allPossibleReplayCards: List<Pair<String, String>>,
    activeCards: SnapshotStateList<String>,
    layoutIsTablet: Boolean,
    coroutineScope: CoroutineScope,
    showLayoutMenu: MutableState<Boolean>
) {
    // Disabled items act as section headers.
    DropdownMenuItem(
        text = { Text("Add Card", color = Color.Gray, fontSize = 12.sp) },
        onClick = {},
        enabled = false
    )

    // Phones hold fewer cards than tablets and desktop.
    val isMobile = isMobilePlatform()
    val maxCards = if (isMobile && !isTablet) 4 else 6
    // Active cards are left out, so the same card type cannot be added twice.
    val availableToAdd = allPossibleReplayCards.filter { !activeCards.contains(it.first) }

    // When every card is already active, this shows "No slots available" even below the cap, so
    // the message can appear with fewer than maxCards cards.
    if (availableToAdd.isNotEmpty() && activeCards.size < maxCards) {
        // Each choice appends to a copy of the active list, hands the whole list to
        // updateAndSaveLayout, then closes the menu.
        availableToAdd.forEach { (type, label) ->
            DropdownMenuItem(
                text = { ReplayCardMenuLabel(label) },
                onClick = {
                    val list = activeCards.toMutableList()
                    list.add(type)
                    updateAndSaveLayout(layoutIsTablet, activeCards, coroutineScope, list)
                    showLayoutMenu.value = false
                }
            )
        }
    } else {
        DropdownMenuItem(
            text = {
                Text(
                    "No slots available (Max $maxCards)",
                    color = Color.LightGray,
                    fontSize = 13.sp
                )
            },
            onClick = {},
            enabled = false
        )
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(
        text = { Text("Active Cards", color = Color.Gray, fontSize = 12.sp) },
        onClick = {},
        enabled = false
    )

    // An id with no entry in allPossibleReplayCards shows its raw id as the label.
    activeCards.forEachIndexed { index, cardId ->
        val cardLabel = allPossibleReplayCards.find { it.first == cardId }?.second ?: cardId
        DropdownMenuItem(
            text = { ReplayCardOrderItem(cardLabel, index, layoutIsTablet, coroutineScope, activeCards) },
            onClick = {}
        )
    }

    Divider(color = Color.DarkGray)

    DropdownMenuItem(
        text = { Text("Reset to Default") },
        onClick = {
            val defaultLayout = if (isMobilePlatform()) {
                // The default is chosen by platform, not by isTablet, so a mobile tablet resets to
                // the same layout as a phone.
                SettingsManager.defaultReplayLayoutForPlatform
            } else {
                SettingsManager.defaultReplayLayout
            }
            updateAndSaveLayout(layoutIsTablet, activeCards, coroutineScope, defaultLayout)
            showLayoutMenu.value = false
        }
    )
}

// A maximized card is restored first; only then does back leave the screen.
private fun handleBackPrimary(onBack: () -> Unit, maximizedCardId: MutableState<String?>) {
    if (maximizedCardId.value != null) {
        maximizedCardId.value = null
    } else {
        onBack()
    }
}

/**
 * As in handleBackPrimary, restoring a maximized card uses up this back press.
 */
private fun handleBackSecondary(onBack: () -> Unit, maximizedCardId: MutableState<String?>) {
    if (maximizedCardId.value != null) {
        maximizedCardId.value = null
    } else {
        onBack()
    }
}
