/*
 * Holds ready-made composable lambdas for the friends comparison dialog, a close icon, two labels,
 * a search hint and a search icon, kept as vals so each lambda is built once and the same instance
 * is reused wherever it is passed.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Static composable content shared by the friends comparison dialog.
internal object ComposableSingletonsFriendsComparisonDialog {
  /**
   * The tint is fixed to white, so the close icon ignores the surrounding content color.
   */
  val closeIcon: @Composable () -> Unit =
    {
      Icon(
        Icons.Filled.Close,
        "Close",
        tint = Color.White
      )
      Unit
    }

  val followingText: @Composable () -> Unit =
    {
      Text("Following")
      Unit
    }

  val followersText: @Composable () -> Unit =
    {
      Text("Followers")
      Unit
    }

  /**
   * This hint names the two fields a search is described as matching: nickname or PSN ID.
   */
  val searchPlaceholder: @Composable () -> Unit =
    {
      Text("Search by Nickname or PSN ID...")
      Unit
    }

  val searchIcon: @Composable () -> Unit =
    {
      Icon(Icons.Filled.Search, "Search")
      Unit
    }
}
