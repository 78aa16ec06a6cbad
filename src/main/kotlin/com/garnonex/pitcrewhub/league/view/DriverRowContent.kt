/*
 * Renders one imported driver record as a single horizontal row inside a Compose column. The row
 * holds a flag image or a round country-code chip, an optional race-number badge, the handle and
 * name stacked in a weighted column, an optional Discord handle and an optional league badge. Flag
 * images come from FlagIconService.flagBitmaps, looked up by the lowercased country code, so a
 * flag appears only if that map already has an entry for the code. Null or blank optional fields
 * drop their element instead of leaving empty space.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.league.model.DriverImportRow
import com.garnonex.pitcrewhub.league.service.FlagIconService

@Composable
fun ColumnScope.DriverRowContent(row: DriverImportRow) {
    Row(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Flag (with fallback to country code text)
        val flagBitmap = row.countryCode?.lowercase()?.let { FlagIconService.flagBitmaps[it] }
        // The text chip is used when the country code is null or has no bitmap. For example, "XK"
        // with no entry shows "XK", while a null code shows a dash.
        if (flagBitmap != null) {
            Image(
                bitmap = flagBitmap,
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(2.dp))
            )
        } else {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(Color(0xFF334155), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = row.countryCode?.uppercase() ?: "–",
                    color = Color.White,
                    fontSize = 9.sp
                )
            }
        }

        // Race number badge
        if (!row.raceNumber.isNullOrBlank()) {
            // Shown only for a non-blank race number, so "7" renders as "#7" and a blank value
            // renders nothing.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFF0284C7)
            ) {
                Text(
                    text = "#${row.raceNumber}",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // weight(1f) gives the name column all the leftover width, which pushes the Discord handle
        // and league badge to the right end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // A null or blank handle falls back to a dash, so the main line is never empty.
            Text(
                text = row.psnHandle?.takeIf { it.isNotBlank() } ?: "–",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            if (!row.psnName.isNullOrBlank()) {
                // The isNullOrBlank check just above lets psnName be used here as a non-null
                // String.
                Text(
                    text = row.psnName,
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp
                )
            }
        }

        // The handle gets an "@" prefix, so "racer" shows as "@racer".
        if (!row.discordHandle.isNullOrBlank()) {
            Text(
                text = "@${row.discordHandle}",
                color = Color(0xFF818CF8),
                fontSize = 11.sp
            )
        }

        if (!row.leagueNameOrId.isNullOrBlank()) {
            // The league name or id is shown as given in a purple badge, and only when it is not
            // blank.
            Badge(containerColor = Color(0xFF7C3AED)) {
                Text(
                    text = row.leagueNameOrId.orEmpty(),
                    color = Color.White,
                    fontSize = 10.sp
                )
            }
        }
    }
}
