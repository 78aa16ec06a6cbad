package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.discord_Symbol_Blurple

/**
 * Each lambda is held in a val, so the same instance is reused on every recomposition rather than
 * rebuilt.
 */
object `ComposableSingletons$AppKt` {
  private val lambda2: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  private val lambda3: @Composable () -> Unit = {
    Text("Authentication Error")
  }

  /**
   * RowScope receiver lets this fill a row-based content slot.
   */
  private val lambda4: @Composable RowScope.() -> Unit = {
    Text(
      text = "Link Patreon",
      color = Color(0xFF38BDF8),
      fontWeight = FontWeight.Bold
    )
  }

  private val lambda5: @Composable RowScope.() -> Unit = {
    Text(
      text = "Not Now",
      color = Color.Gray
    )
  }

  private val lambda6: @Composable () -> Unit = {
    Text(
      text = "PRO Subscription Required",
      color = Color(0xFFF59E0B),
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The double newline leaves a blank line between the two paragraphs of the message.
   */
  private val lambda7: @Composable () -> Unit = {
    Text("This feature requires an active Patreon subscription (Pit Crew Plus or Pit Crew Pro).\n\nIf you are already a supporter, please link your Patreon account in your User Profile.")
  }

  private val lambda8: @Composable RowScope.() -> Unit = {
    Text(
      text = "Not Now",
      color = Color.Gray
    )
  }

  // Discord logo followed by the reconnect prompt
  private val lambda9: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Tint is Unspecified so the logo keeps its own colours rather than taking the default
      // content-colour tint Icon applies.
      Icon(
        painter = painterResource(Res.drawable.discord_Symbol_Blurple),
        contentDescription = "Discord Logo",
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
      )
      // 10dp gap keeps the 24dp logo off the text.
      Spacer(Modifier.width(10.dp))
      Text(
        text = "Reconnect Discord Voice?",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }

  internal val `lambda$1490660728`: @Composable () -> Unit = {
    lambda_1490660728_lambda_0()
  }
}
