/*
 * Holds fixed composable lambdas for a time-trial card, three drawing single Material icons and
 * one laying out the column titles of a leaderboard list. Each is a val of the object, so it is
 * created once, and callers reuse the same instance. None takes parameters, so each draws the same
 * thing every time.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsTimeTrialCardKt {
  /**
   * The content description is the text accessibility services read for this icon.
   */
  internal val eventInfoIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Info, contentDescription = "Event Info & Regulations / Top 10 Times", modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
  }

  /**
   * No size modifier is passed here, so Icon falls back to its default size.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color.LightGray)
  }

  internal val trophyIcon: @Composable () -> Unit = @Composable {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
      // A null content description marks the trophy as decorative, so accessibility services skip
      // it.
      Icon(imageVector = Icons.Default.EmojiEvents, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFF59E0B))
    }
  }

  // Header row of the leaderboard list
  internal val leaderboardHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // so the fill also covers the padded area. The # column is a fixed 32dp, and the rest is split
    // by weights summing to 4.9. For example, in a 360dp row, 360 minus 24 padding minus 32 leaves
    // 304dp, and DRIVER gets about 304×1.5/4.9 ≈ 93dp.
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF1E293B)).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(text = "#", modifier = Modifier.width(32.dp), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      Text(text = "DRIVER", modifier = Modifier.weight(1.5f), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      Text(text = "CAR", modifier = Modifier.weight(1.3f), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      // End alignment right-aligns TIME and GAP within their cells.
      Text(text = "TIME", modifier = Modifier.weight(1.1f), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
      Text(text = "GAP", modifier = Modifier.weight(1.0f), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
  }
}
