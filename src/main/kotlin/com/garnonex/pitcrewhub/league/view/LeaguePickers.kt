/*
 * Holds two pieces of shared league-screen styling: a generic horizontal chip selector and a
 * text-field colour set. ChipPicker keeps no selection of its own. The caller owns the selected
 * value, updates it in onSelect, and the new value comes back in as selected on the next
 * composition. Highlighting uses equality, so an item counts as selected when it equals selected,
 * not only when it is the same instance.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A row of chips, one per item, the selected one highlighted; used by the league screens to pick a league, season or tier. */
@Composable
internal fun <T> ChipPicker(items: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    // The row scrolls sideways, so a long list stays on one line and every chip can still be
    // reached.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty list draws an empty row. A null selection highlights nothing unless items
        // contains null. Clicking the chip that is already selected still calls onSelect with it.
        items.forEach { item ->
            FilterChip(
                selected = item == selected,
                onClick = { onSelect(item) },
                label = { Text(label(item)) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color(0xFF1E293B),
                    labelColor = Color.White,
                    selectedContainerColor = Color(0xFFF59E0B),
                    selectedLabelColor = Color.Black
                )
            )
        }
    }
}

/** Text field colours of the league screens: light text on their dark panels. */
@Composable
internal fun leagueFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFFF59E0B),
    focusedBorderColor = Color(0xFFF59E0B),
    focusedLabelColor = Color(0xFFF59E0B),
    unfocusedLabelColor = Color.LightGray
)
