/*
 * Renders a single row of lap-list filters in Compose: a searchable track picker, a searchable car
 * picker, and, when a track is chosen, a sort-order picker. The row keeps no filter values of its
 * own: each text field shows the filter the caller passes in, and every edit or menu pick goes
 * back out through the change callbacks, so the caller must store the new value and recompose for
 * the field to update. The only local state is whether each dropdown menu is open.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The track and car filters use null to mean no filter. The sort picker appears only when both
 * onSortOrderChange is supplied and trackFilter holds non-blank text. sortOrder is shown as the
 * current choice but is never changed here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LapFilterRow(
    trackFilter: String?,
    carFilter: String?,
    onTrackFilterChange: (String?) -> Unit,
    onCarFilterChange: (String?) -> Unit,
    availableTracks: List<String>,
    availableCars: List<String>,
    sortOrder: LapSortOrder = LapSortOrder.DATE,
    onSortOrderChange: ((LapSortOrder) -> Unit)? = null
) {
    // Top alignment keeps the boxes lined up along their top edges even if their heights differ.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Track Filter with search
        var trackExpanded by remember { mutableStateOf(false) }
        // The search text mirrors the current track filter
        val trackSearchQuery = trackFilter ?: ""

        // Clicking the anchor toggles the menu through onExpandedChange; the weight of 1 shares
        // the row's width equally with the car box.
        ExposedDropdownMenuBox(
            expanded = trackExpanded,
            onExpandedChange = {
                trackExpanded = it
            },
            modifier = Modifier
                .weight(1f)
        ) {
            // Each keystroke sends the text upward, turning an empty field into null so that
            // clearing by backspace has the same effect as the clear button. The menu is forced
            // open so that matches show while typing.
            OutlinedTextField(
                value = trackSearchQuery,
                onValueChange = {
                    onTrackFilterChange(if (it.isNotEmpty()) it else null)
                    trackExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
                textStyle = TextStyle(fontSize = 14.sp),
                label = { Text("Track") },
                placeholder = { Text("Search tracks...") },
                trailingIcon = {
                    if (trackSearchQuery.isNotEmpty()) {
                        // The clear button replaces the dropdown arrow whenever the field has
                        // text, and it clears the filter and closes the menu in one click.
                        IconButton(onClick = {
                            onTrackFilterChange(null)
                            trackExpanded = false
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear")
                        }
                    } else {
                        // The arrow only shows state here; opening and closing still go through
                        // the box's onExpandedChange.
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = trackExpanded)
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF1E293B),
                    unfocusedContainerColor = Color(0xFF1E293B),
                    focusedBorderColor = Color(0xFF38BDF8),
                    unfocusedBorderColor = Color.Gray
                )
            )
            // Dismissing by clicking outside only closes the menu and leaves the current filter as
            // it was.
            ExposedDropdownMenu(
                expanded = trackExpanded,
                onDismissRequest = { trackExpanded = false },
                modifier = Modifier.background(Color(0xFF1E293B))
            ) {
                // This item always comes first and stays even when no track matches the query, and
                // choosing it has the same effect as the clear button.
                DropdownMenuItem(
                    text = { Text("All Tracks", color = Color.White) },
                    onClick = {
                        onTrackFilterChange(null)
                        trackExpanded = false
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                )
                // Filter tracks based on search query
                val filteredTracks = remember(availableTracks, trackSearchQuery) {
                    // The cached list is rebuilt only when the track list or the query changes,
                    // not on every recomposition.
                    if (trackSearchQuery.isEmpty()) {
                        availableTracks
                    } else {
                        availableTracks.filter {
                            // This is a case-insensitive substring match, so "spa" matches
                            // "Spa-Francorchamps". After a track is picked its full name becomes
                            // the query, so the menu then lists only tracks whose names contain
                            // that name, until the filter is cleared.
                            it.contains(trackSearchQuery, ignoreCase = true)
                        }
                    }
                }

                // Blank names are dropped and the rest are sorted in natural String order, where
                // uppercase letters come before lowercase ("Zolder" before "imola"). Duplicates
                // are not removed, so a name listed twice appears twice.
                filteredTracks.filter { it.isNotBlank() }.sorted().forEach { track ->
                    DropdownMenuItem(
                        text = { Text(track, color = Color.White) },
                        onClick = {
                            onTrackFilterChange(track)
                            trackExpanded = false
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    )
                }
            }
        }

        // Car Filter with search
        var carExpanded by remember { mutableStateOf(false) }
        // The search text mirrors the current car filter
        val carSearchQuery = carFilter ?: ""

        // The car picker works the same way as the track picker, with its own open state and its
        // own callback, so the two menus open and close independently.
        ExposedDropdownMenuBox(
            expanded = carExpanded,
            onExpandedChange = {
                carExpanded = it
            },
            modifier = Modifier
                .weight(1f)
        ) {
            // As with the track field, an empty string becomes null and the menu opens on each
            // edit.
            OutlinedTextField(
                value = carSearchQuery,
                onValueChange = {
                    onCarFilterChange(if (it.isNotEmpty()) it else null)
                    carExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
                textStyle = TextStyle(fontSize = 14.sp),
                label = { Text("Car") },
                placeholder = { Text("Search cars...") },
                trailingIcon = {
                    if (carSearchQuery.isNotEmpty()) {
                        // The clear button sets the car filter to null and closes the menu.
                        IconButton(onClick = {
                            onCarFilterChange(null)
                            carExpanded = false
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear")
                        }
                    } else {
                        // The dropdown arrow only appears while the car query is empty.
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = carExpanded)
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF1E293B),
                    unfocusedContainerColor = Color(0xFF1E293B),
                    focusedBorderColor = Color(0xFF38BDF8),
                    unfocusedBorderColor = Color.Gray
                )
            )
            // Dismissing the menu closes it without changing the car filter.
            ExposedDropdownMenu(
                expanded = carExpanded,
                onDismissRequest = { carExpanded = false },
                modifier = Modifier.background(Color(0xFF1E293B))
            ) {
                // This item always comes first and clears the car filter, whatever the query is.
                DropdownMenuItem(
                    text = { Text("All Cars", color = Color.White) },
                    onClick = {
                        onCarFilterChange(null)
                        carExpanded = false
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                )
                // Filter cars based on search query
                val filteredCars = remember(availableCars, carSearchQuery) {
                    // With an empty query every car is offered, because filtering is skipped
                    // entirely.
                    if (carSearchQuery.isEmpty()) {
                        availableCars
                    } else {
                        availableCars.filter {
                            // This is the same case-insensitive substring rule as for tracks, so
                            // "gt3" matches "Porsche 911 GT3 R".
                            it.contains(carSearchQuery, ignoreCase = true)
                        }
                    }
                }

                // Blank entries are removed and the list is sorted at render time, leaving the
                // caller's list in its original order.
                filteredCars.filter { it.isNotBlank() }.sorted().forEach { car ->
                    DropdownMenuItem(
                        text = { Text(car, color = Color.White) },
                        onClick = {
                            onCarFilterChange(car)
                            carExpanded = false
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    )
                }
            }
        }

        // Sort Order Filter - only shown when track filter is applied
        if (onSortOrderChange != null && !trackFilter.isNullOrBlank()) {
            // This state is remembered inside the conditional, so clearing the track filter
            // removes it from composition, and the menu starts closed when the picker comes back.
            var sortExpanded by remember { mutableStateOf(false) }

            // With all three boxes shown, the weights are 1, 1 and 0.65, so this box gets about
            // 0.65 / 2.65 ≈ 25% of the width left after the two 12 dp gaps.
            ExposedDropdownMenuBox(
                expanded = sortExpanded,
                onExpandedChange = {
                    sortExpanded = it
                },
                modifier = Modifier
                    .weight(0.65f)  // More compact
            ) {
                // The field is read-only and shows only the label of the sortOrder passed in, so a
                // selection shows up only after the caller passes back the new order.
                OutlinedTextField(
                    value = sortOrder.label,
                    onValueChange = { },  // Read-only
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                    textStyle = TextStyle(fontSize = 14.sp),
                    label = { Text("Sort by") },
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = sortExpanded)
                    },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF1E293B),
                        unfocusedContainerColor = Color(0xFF1E293B),
                        focusedBorderColor = Color(0xFF38BDF8),
                        unfocusedBorderColor = Color.Gray
                    )
                )
                // Dismissing the menu keeps the current order.
                ExposedDropdownMenu(
                    expanded = sortExpanded,
                    onDismissRequest = { sortExpanded = false },
                    modifier = Modifier.background(Color(0xFF1E293B))
                ) {
                    // The items follow the enum's declaration order and include the one already
                    // selected, so picking it again still calls onSortOrderChange.
                    LapSortOrder.entries.forEach { order ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = order.label,
                                    color = Color.White
                                )
                            },
                            onClick = {
                                onSortOrderChange(order)
                                sortExpanded = false
                            },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                        )
                    }
                }
            }
        }
    }
}
