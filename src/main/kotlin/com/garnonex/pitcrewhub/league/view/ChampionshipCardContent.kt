package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.league.model.Championship
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState

/**
 * Extension on ColumnScope, so it can only be called inside a Column. Icon and text share one
 * padded row, centred vertically.
 */
@Composable
fun ColumnScope.ChampionshipCardContent(champ: Championship) {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Decorative icon. A null contentDescription keeps screen readers from announcing it.
        Icon(Icons.Default.List, contentDescription = null, tint = Color(0xFFF59E0B))
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(champ.name, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The description line is left out only when null. An empty string still adds an empty
            // Text.
            champ.description?.let { Text(it, color = Color.LightGray, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

class ChampionshipCardContent  (
    private val champ: Championship,
    private val selectedChampionship: MutableState<Championship?>,
    private val showEditDialog: MutableState<Championship?>,
    private val editName: MutableState<String>,
    private val editDesc: MutableState<String>,
    private val showDeleteConfirm: MutableState<Championship?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = {
                        selectedChampionship.value = champ
                    }
                )
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the title block take only the width left after the action buttons, so
            // a long name or description wraps instead of pushing Edit and Delete off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // There is no content description because the name text beside it already
                // identifies the card.
                Icon(
                    imageVector = Icons.Default.List,
                    contentDescription = null,
                    tint = Color(0xFFF59E0B)
                )

                Spacer(Modifier.width(16.dp))

                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = champ.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )

                    // The description line is left out entirely when it is null, but an empty
                    // string still renders a blank line.
                    champ.description?.let {
                        Text(
                            text = it,
                            color = Color.LightGray,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // ✏️ Edit / 🗑️ Delete
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The edit button's own click handling keeps a tap here from also selecting the
                // championship through the row's click.
                IconButton(
                    onClick = {
                        // Prefill the edit dialog with the championship's current values
                        showEditDialog.value = champ
                        editName.value = champ.name
                        editDesc.value = champ.description ?: ""
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit",
                        tint = Color(0xFFF3D59B)
                    )
                }

                // This only marks the championship as awaiting confirmation; nothing is removed
                // here.
                IconButton(
                    onClick = { showDeleteConfirm.value = champ }
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete",
                        tint = Color(0xFFEF9A9A)
                    )
                }
            }
        }
    }
}
