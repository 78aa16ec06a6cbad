/*
 * Holds fixed composable lambdas for a broadcast session dialog: field labels, placeholders,
 * icons, tab titles and button contents. Each value is a stateless lambda built once when the
 * object initializes, so every read returns the same instance. None of them take parameters or
 * read state, so their output never varies.
 */
package com.garnonex.pitcrewhub.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsBroadcastSessionDialogKt {
  internal val roomPinPlaceholder: @Composable () -> Unit = {
    Text(text = "e.g. GT7PRO")
  }

  internal val driverNameLabel: @Composable () -> Unit = {
    Text(text = "Driver Name on Broadcast")
  }

  internal val driverNamePlaceholder: @Composable () -> Unit = {
    Text(text = "Your GT7 Name")
  }

  /**
   * The tint is a Long that Compose reads as a packed ARGB color, and the icon size is fixed at 16
   * dp.
   */
  internal val copyIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ContentCopy,
        contentDescription = "Copy",
        modifier = Modifier.size(16.dp),
        tint = Color(4281908728))
  }

  /**
   * No size modifier is set, so this icon keeps Icon's default size.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = Color(4287931320))
  }

  /**
   * The two tab titles share SemiBold weight so they match each other.
   */
  internal val hostSessionTabText: @Composable () -> Unit = {
    Text(text = "Host Session", fontWeight = FontWeight.SemiBold)
  }

  internal val streamAsDriverTabText: @Composable () -> Unit = {
    Text(text = "Stream as Driver", fontWeight = FontWeight.SemiBold)
  }

  internal val sessionNameLabel: @Composable () -> Unit = {
    Text(text = "Session Name (Optional)")
  }

  internal val sessionNamePlaceholder: @Composable () -> Unit = {
    Text(text = "e.g. GT3 Championship Round 4")
  }

  internal val roomPinLabel: @Composable () -> Unit = {
    Text(text = "Room PIN")
  }

  /**
   * The RowScope receiver means this lambda can only run inside a row-scoped slot, which lays out
   * the icon, the 4 dp spacer and the text side by side. The icon has a null description because
   * the text next to it already names the action.
   */
  internal val copyPinButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Copy PIN", fontSize = 11.sp)
  }

  internal val watchRaceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(12.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Watch Race", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Unlike the other two button contents, this one has no icon, only bold 11 sp text.
   */
  internal val stopButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Stop", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
}
