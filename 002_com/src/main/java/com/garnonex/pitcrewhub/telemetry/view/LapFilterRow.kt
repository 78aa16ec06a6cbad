/*
 * Draws a row of two searchable dropdown filters of equal width, one for tracks and one for cars,
 * built the same way. The caller owns each filter value, and the field shows it as both its text
 * and its search term. Typing sends the new text up, with empty text sent as null, and opens the
 * menu. The menu lists the available entries that contain that text, ignoring case, with blanks
 * dropped and the rest sorted. Picking an entry, the "all" item or the clear icon sends a value or
 * null and closes the menu; only the two expanded flags are kept here.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null filter means no filtering. The fields show only what the caller passes back, so each
 * change callback must update the state that feeds trackFilter and carFilter, or typed text will
 * not appear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LapFilterRow(
    trackFilter: String?,
    carFilter: String?,
    onTrackFilterChange: (String?) -> Unit,
    onCarFilterChange: (String?) -> Unit,
    availableTracks: List<String>,
    availableCars: List<String>
) {
    // Each dropdown box gets weight(1f), so the two filters split the row width evenly, with 12dp
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Filtro de Pista
        var trackExpanded by remember { mutableStateOf(false) }
        // A null filter becomes an empty string, so "no filter" shows as an empty field with the
        // placeholder and an unfiltered list.
        val trackSearchQuery = trackFilter ?: ""
        
        // onExpandedChange lets a tap on the anchored field open or close the menu, on top of the
        // explicit open and close calls in the callbacks below.
        ExposedDropdownMenuBox(
            expanded = trackExpanded,
            onExpandedChange = { trackExpanded = it },
            modifier = Modifier.weight(1f)
        ) {
            // The text field never stores its own text. Backspacing to empty reports null, the
            // same as clearing. The menu is also forced open so matches appear while the user
            // types.
            OutlinedTextField(
                value = trackSearchQuery,
                onValueChange = { newValue ->
                    onTrackFilterChange(newValue.ifEmpty { null })
                    trackExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
                textStyle = androidx.compose.ui.text.TextStyle(
                    fontSize = 14.sp
                ),
                label = { 
                    Text(
                        "Circuito / Pista",
                        fontSize = 12.sp,
                        maxLines = 1
                    ) 
                },
                placeholder = {
                    Text(
                        "Buscar pista...",
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                },
                trailingIcon = {
                    if (trackSearchQuery.isNotEmpty()) {
                        // The clear button shows only while there is text. It resets the filter to
                        // null and closes the menu in one tap.
                        IconButton(onClick = {
                            onTrackFilterChange(null)
                            trackExpanded = false
                        }) {
                            Icon(Icons.Default.Clear, "Limpar", modifier = Modifier.size(16.dp))
                        }
                    } else {
                        // With no text, the standard arrow icon takes the slot and follows the
                        // expanded flag.
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = trackExpanded)
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF1E293B),
                    unfocusedContainerColor = Color(0xFF1E293B),
                    focusedBorderColor = Color(0xFF38BDF8),
                    unfocusedBorderColor = Color.Gray
                ),
                singleLine = true
            )
            // The "all tracks" item is always first and does the same thing as the clear button,
            // so the filter can be reset from the menu too.
            ExposedDropdownMenu(
                expanded = trackExpanded,
                onDismissRequest = { trackExpanded = false },
                modifier = Modifier.background(Color(0xFF1E293B))
            ) {
                // Opção "Todas as Pistas"
                DropdownMenuItem(
                    text = { Text("Todas as Pistas", color = Color.White) },
                    onClick = { 
                        onTrackFilterChange(null)
                        trackExpanded = false
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                )
                
                // Filtrar pistas baseado na busca
                val filteredTracks = remember(availableTracks, trackSearchQuery) {
                    // An empty query returns the caller's list as it is. This result is only
                    // recomputed when the list or the query changes.
                    if (trackSearchQuery.isEmpty()) {
                        availableTracks
                    } else {
                        // This is a case-insensitive substring match. For example, the query "mon"
                        // keeps "Monza" and "Monaco" and drops "Spa". After a pick, the query is
                        // the full track name, so reopening the menu lists only entries that
                        // contain that name.
                        availableTracks.filter { track ->
                            track.contains(trackSearchQuery, ignoreCase = true)
                        }
                    }
                }
                
                // Blank names are removed and the rest sorted after the remembered filtering, on
                // every recomposition. sorted() uses plain String order, which is case-sensitive,
                // so "Zandvoort" comes before "monza".
                filteredTracks
                    .filter { it.isNotBlank() }
                    .sorted()
                    .forEach { track ->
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

        // Filtro de Carro
        var carExpanded by remember { mutableStateOf(false) }
        // This mirrors the track filter. A null car filter shows as an empty field and lists every
        // car.
        val carSearchQuery = carFilter ?: ""
        
        // This box gets the other half of the row width through the same weight.
        ExposedDropdownMenuBox(
            expanded = carExpanded,
            onExpandedChange = { carExpanded = it },
            modifier = Modifier.weight(1f)
        ) {
            // As with tracks, an emptied field reports null, and any edit opens the car menu.
            OutlinedTextField(
                value = carSearchQuery,
                onValueChange = { newValue ->
                    onCarFilterChange(newValue.ifEmpty { null })
                    carExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
                textStyle = androidx.compose.ui.text.TextStyle(
                    fontSize = 14.sp
                ),
                label = { 
                    Text(
                        "Carro / Modelo",
                        fontSize = 12.sp,
                        maxLines = 1
                    ) 
                },
                placeholder = {
                    Text(
                        "Buscar carro...",
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                },
                trailingIcon = {
                    if (carSearchQuery.isNotEmpty()) {
                        // This shows only while car text is present. It clears the car filter and
                        // closes the menu.
                        IconButton(onClick = {
                            onCarFilterChange(null)
                            carExpanded = false
                        }) {
                            Icon(Icons.Default.Clear, "Limpar", modifier = Modifier.size(16.dp))
                        }
                    } else {
                        // The arrow icon follows carExpanded when the field is empty.
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = carExpanded)
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF1E293B),
                    unfocusedContainerColor = Color(0xFF1E293B),
                    focusedBorderColor = Color(0xFF38BDF8),
                    unfocusedBorderColor = Color.Gray
                ),
                singleLine = true
            )
            // The car menu lists "all cars" first and then the matching cars, each with a hand
            // pointer on hover.
            ExposedDropdownMenu(
                expanded = carExpanded,
                onDismissRequest = { carExpanded = false },
                modifier = Modifier.background(Color(0xFF1E293B))
            ) {
                // Opção "Todos os Carros"
                DropdownMenuItem(
                    text = { Text("Todos os Carros", color = Color.White) },
                    onClick = { 
                        onCarFilterChange(null)
                        carExpanded = false 
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                )
                
                // Filtrar carros baseado na busca
                val filteredCars = remember(availableCars, carSearchQuery) {
                    // An empty car query shows every available car, and the result is cached on
                    // the list and the query.
                    if (carSearchQuery.isEmpty()) {
                        availableCars
                    } else {
                        // A car is kept when its name contains the query, ignoring case. For
                        // example, "gt3" matches "Porsche GT3 R".
                        availableCars.filter { car ->
                            car.contains(carSearchQuery, ignoreCase = true)
                        }
                    }
                }
                
                // As with tracks, blank names are dropped and the rest listed in case-sensitive
                // order. Picking one sets it as the exact filter and closes the menu.
                filteredCars
                    .filter { it.isNotBlank() }
                    .sorted()
                    .forEach { car ->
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
    }
}
