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
