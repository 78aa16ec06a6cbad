/*
 * Shows every entry of OpenSourceCatalog.ALL_REFERENCES, in catalog order, inside an alert dialog
 * whose list scrolls once it grows past 480 dp. The Close button and any dismiss request both call
 * onDismiss, and the dialog stays up until the caller stops composing it.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.about.model.OpenSourceCatalog

/** The open-source projects of [OpenSourceCatalog], each with its author, licence and address. */
@Composable
fun OpenSourceReferencesDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("📜 Open Source & Attributions") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OpenSourceCatalog.ALL_REFERENCES.forEach { ref ->
                    Column {
                        Text(ref.projectName, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // The licence shows its displayName, and author, licence and category
                        // share one grey line split by middle dots.
                        Text("${ref.author} · ${ref.licenseType.displayName} · ${ref.category}", fontSize = 12.sp, color = Color(0xFF94A3B8))
                        Text(ref.title, fontSize = 13.sp)
                        // Each entry shows only its name, that line, its title and its repository
                        // address; licenseUrl, description and featuredItems are not shown here.
                        Text(ref.repositoryUrl, fontSize = 12.sp, color = Color(0xFF38BDF8))
                    }
                }
            }
        }
    )
}
