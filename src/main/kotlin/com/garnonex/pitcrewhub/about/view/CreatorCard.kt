/*
 * Draws a full-width rounded card with the app's name and version, its description and the
 * creator's name, title and bio, all read from AboutMetadata constants. It takes no parameters and
 * keeps no state.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.about.model.AboutMetadata

/** The app's name, version and description, and a few words from its creator. */
@Composable
fun CreatorCard() {
    // Background comes before border and padding, so the fill and the outline share the 12 dp
    // corners and the 16 dp inset sits inside the outline.
    Box(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF1E293B), RoundedCornerShape(12.dp)).border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp)).padding(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Name and version are joined with one space into a single bold line.
            Text("${AboutMetadata.APP_NAME} ${AboutMetadata.APP_VERSION}", fontSize = 22.sp, color = Color.White, fontWeight = FontWeight.Bold)
            Text(AboutMetadata.APP_DESCRIPTION, fontSize = 14.sp, color = Color(0xFF94A3B8), lineHeight = 20.sp)
            Text("👤 ${AboutMetadata.CREATOR_NAME}", fontSize = 16.sp, color = Color(0xFF38BDF8), fontWeight = FontWeight.SemiBold)
            Text(AboutMetadata.CREATOR_TITLE, fontSize = 13.sp, color = Color.White)
            Text(AboutMetadata.CREATOR_BIO, fontSize = 13.sp, color = Color(0xFF94A3B8), lineHeight = 18.sp)
        }
    }
}
