/*
 * Holds fixed Compose content lambdas for zoom icons, a close label, a layout-picker title, a
 * search placeholder, and list headers and a divider. Each is a val in an object, so every
 * reference gets the same lambda instance. The receiver types set where each fits: RowScope for
 * button content, LazyItemScope for lazy list items, none for plain slots. None take parameters or
 * read state, so each renders the same every time.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the track map card.
internal object ComposableSingletonsTrackMapCardKt {
  /**
   * Tinted white whatever the theme; contentDescription is what accessibility services announce.
   */
  internal val zoomInIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = "Zoom In", tint = Color.White)
  }

  /**
   * Counterpart of zoomInIcon, with the same tint and labelling.
   */
  internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Remove, contentDescription = "Zoom Out", tint = Color.White)
  }

  /**
   * RowScope receiver matches the content slot of Material 3 buttons such as TextButton, so it can
   * be passed in directly.
   */
  internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Close", color = Color(0xFF38BDF8))
  }

  internal val selectTrackLayoutTitle: @Composable () -> Unit = {
    Text(text = "Select Track Layout", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  internal val trackLayoutSearchPlaceholder: @Composable () -> Unit = {
    Text(text = "Search track layout...", color = Color.Gray, fontSize = 13.sp)
  }

  /**
   * LazyItemScope receiver lets this be passed as item content in a lazy list.
   */
  internal val matchingLayoutsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "MATCHING / ALTERNATE LAYOUTS", color = Color(0xFF38BDF8), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
  }

  /**
   * Gray at 30% alpha gives a faint separator between the list sections.
   */
  internal val sectionDividerItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color.Gray.copy(alpha = 0.3f))
  }

  /**
   * Pads only the bottom, unlike the matching header, which also adds 8.dp on top.
   */
  internal val allTracksHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "ALL GT7 TRACKS", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
  }
}
