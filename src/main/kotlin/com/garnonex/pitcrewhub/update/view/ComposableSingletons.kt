/*
 * Holds the content of two buttons as composable lambdas with a RowScope receiver, each created
 * once as a field of a singleton object so the same instance is reused instead of being rebuilt.
 */
package com.garnonex.pitcrewhub.update.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$UpdateDialogKt` {
  // Content of the "Release Notes" button
  internal val releaseNotesButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    // The null contentDescription leaves the neighbouring Text as the only label that
    // accessibility services read.
    Icon(
      imageVector = Icons.Default.OpenInNew,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = Color(0xFF94A3B8),
    )
    // Puts a 4 dp gap between the 14 dp icon and the label.
    Spacer(Modifier.width(width = 4.dp))
    Text(
      text = "Release Notes",
      color = Color(0xFF94A3B8),
      fontSize = 12.5.sp,
    )
  }

  // Content of the "Later" button
  internal val laterButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    // Text only, without an icon, in a darker grey than the release-notes content.
    Text(text = "Later", color = Color(0xFF64748B), fontSize = 12.5.sp)
  }
}
