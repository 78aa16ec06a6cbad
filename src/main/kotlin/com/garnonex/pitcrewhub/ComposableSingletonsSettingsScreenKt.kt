/*
 * Holds the settings screen's fixed UI pieces as composable lambdas stored in one object, so each
 * lambda is created once and the same instance is passed to its slot on every recomposition. The
 * `() -> Unit` pieces fit text-field label, placeholder and icon slots. The `RowScope` pieces fit
 * Material3 `Button` content, so their `Icon`, `Spacer` and `Text` children line up horizontally.
 * Only `featureFlagsPanel` holds state: it reads each `FeatureFlag` through `FeatureFlags.observe`
 * and writes toggles back through `FeatureFlags.setEnabledAsync`, while every other piece draws
 * fixed text and icons.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.Discord_Symbol_Blurple

/**
 * Composable singletons for SettingsScreen.
 */
public object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Only hint text shown in the empty search field; the terms listed here do not feed any matching
   * logic in this object.
   */
  internal val searchPlaceholder: @Composable () -> Unit = { Text(
    text = "Search settings (e.g. shift tone, IP, delta, voice, theme)...",
    color = Color.Gray,
    fontSize = 14.sp,
  ) }

  /**
   * The accent colour used here recurs in the reset button, the dev badge, the feature-flag header
   * and the invite link.
   */
  internal val searchIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Search,
    contentDescription = "Search",
    modifier = Modifier.size(20.dp),
    tint = Color(0xFF38BDF8),
  ) }

  /**
   * Smaller and grey, this icon sits visually below the blue search icon.
   */
  internal val clearSearchIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Clear,
    contentDescription = "Clear",
    modifier = Modifier.size(18.dp),
    tint = Color.Gray,
  ) }

  /**
   * The `RowScope` receiver lets a `Button` place this text in its own content row.
   */
  internal val testShiftToneButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Test Shift Audio Tone") }

  internal val manualIpButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Configure Manual IP Override (Advanced)",
    fontSize = 13.sp,
  ) }

  internal val playstationIpLabel: @Composable () -> Unit = { Text(text = "PlayStation IP Address") }

  /**
   * A text field shows its placeholder only while the field is empty, so this example address
   * never becomes the saved value.
   */
  internal val playstationIpPlaceholder: @Composable () -> Unit = { Text(text = "e.g. 192.168.1.150") }

  internal val saveIpButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Save IP Address") }

  internal val resetToDiscoveryButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Reset to Automatic Discovery",
    color = Color(0xFF38BDF8),
  ) }

  internal val hideManualIpButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Hide",
    color = Color.Gray,
  ) }

  /**
   * The incoming port fields are separate from the forward-target IP and port fields further down,
   * and each group has its own save button.
   */
  internal val incomingPortLabel: @Composable () -> Unit = { Text(text = "Custom Incoming Port Number") }

  internal val incomingPortPlaceholder: @Composable () -> Unit = { Text(text = "e.g. 33740") }

  internal val saveIncomingPortButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Save Incoming Port") }

  internal val forwardIpLabel: @Composable () -> Unit = { Text(text = "Forward Target IP Address") }

  internal val forwardIpPlaceholder: @Composable () -> Unit = { Text(text = "e.g. 127.0.0.1 or 192.168.1.120") }

  internal val forwardPortLabel: @Composable () -> Unit = { Text(text = "Forward Target Port Number") }

  internal val forwardPortPlaceholder: @Composable () -> Unit = { Text(text = "e.g. 33741") }

  internal val saveForwardingButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Save Forwarding Target") }

  internal val testBrakeBeepButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Test Reference Braking Beep",
    color = Color.White,
  ) }

  internal val testVoiceButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Test Voice Announcement",
    color = Color.White,
  ) }

  internal val testRadioBeepButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Test Radio Beep (Voice Ready)",
    color = Color.White,
  ) }

  /**
   * With no explicit colour, this text takes the enclosing `Button`'s content colour, unlike the
   * test buttons above that force white.
   */
  internal val disconnectVoiceButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Disconnect Voice Channel") }

  internal val changeChannelButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Change Channel",
    color = Color(0xFFE2E8F0),
  ) }

  /**
   * Red, 13.sp cancel label; `greyCancelButtonContent` below is the neutral variant.
   */
  internal val redCancelButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Cancel",
    color = Color(0xFFF87171),
    fontSize = 13.sp,
  ) }

  /**
   * `Color.Unspecified` applies no tint, so the Discord drawable keeps its own colours instead of
   * taking the button's content colour; the 8.dp spacer separates logo and label.
   */
  internal val discordLoginButtonContent: @Composable RowScope.() -> Unit = { Icon(
    painter = painterResource(Res.drawable.Discord_Symbol_Blurple),
    contentDescription = "Discord Logo",
    modifier = Modifier.size(20.dp),
    tint = Color.Unspecified,
  );Spacer(modifier = Modifier.width(8.dp));Text(text = "Login with Discord") }

  internal val connectVoiceChannelButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Connect Discord Voice Channel") }

  /**
   * Badge background is the accent colour at 20% alpha with full-strength accent text, giving a
   * tinted pill with 6.dp corners.
   */
  internal val devInternalBadge: @Composable () -> Unit = { Box(
    modifier = Modifier.background(
      color = Color(0xFF38BDF8).copy(alpha = 0.2f),
      shape = RoundedCornerShape(6.dp),
    ).padding(horizontal = 8.dp, vertical = 4.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Text(
      text = "Dev / Internal",
      color = Color(0xFF38BDF8),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
    )
  } }

  /**
   * Builds its own full-width padded `Column` even though it already runs in a `ColumnScope`, so
   * its 24.dp padding and top-start layout do not depend on the caller's column settings.
   */
  internal val featureFlagsPanel: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // `devInternalBadge` is handed to `SettingsSectionHeader` as its extra content argument,
      // together with the title, icon and tint.
      SettingsSectionHeader("FEATURE FLAGS & EXPERIMENTAL LAB", Icons.Default.Tune, Color(0xFF38BDF8),
          devInternalBadge)

      Spacer(modifier = Modifier.height(8.dp))


      Text(
        "Toggle unreleased and experimental features. All new features start disabled by default and are completely hidden from regular end users.",
        color = Color.LightGray,
        fontSize = 13.sp
      )

      Spacer(modifier = Modifier.height(16.dp))


      // Fully data-driven setup! We loop through all listed flags in the registry
      FeatureFlag.entries.forEachIndexed { index, flag ->
        val isFlagEnabled by FeatureFlags.observe(flag).collectAsState(initial = flag.defaultEnabled)

        // Dividers go only between rows. With 3 flags, indices 1 and 2 each draw one, giving 2
        // dividers. One flag draws none, and an empty `entries` list leaves only the intro text.
        if (index > 0) {
          HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
            color = Color.White.copy(alpha = 0.1f)
          )
        }

        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // `weight(1f)` gives the text column all width the `Switch` does not need, so long
          // titles and descriptions wrap instead of pushing the switch off the row.
          Column(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Start
            ) {
              Text(
                text = flag.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
              )

              Spacer(modifier = Modifier.width(8.dp))

              // Target version tag badge
              Box(
                modifier = Modifier
                  .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                  .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
              ) {
                // Prints `targetVersion` exactly as stored; no formatting or check is applied.
                Text(
                  text = flag.targetVersion,
                  color = Color.LightGray,
                  fontSize = 10.sp,
                  fontWeight = FontWeight.Medium
                )
              }
            }

            Spacer(modifier = Modifier.height(2.dp))


            Text(
              text = flag.description,
              color = Color.Gray,
              fontSize = 12.sp
            )
          }


          // `checked` comes only from the collected flow, which starts at `defaultEnabled` before
          // its first emission. Tapping passes the new value to `setEnabledAsync` without changing
          // local state, so the switch moves only once `observe(flag)` emits the stored value.
          Switch(
            checked = isFlagEnabled,
            onCheckedChange = { newChecked ->
              // Store the new flag state asynchronously
              FeatureFlags.setEnabledAsync(flag, newChecked)
            }
          )
        }
      }
    }
  }

  /**
   * The icon has no tint, so it takes the button's content colour, while the label is bold at
   * 13.sp.
   */
  internal val patreonCommunityButtonContent: @Composable RowScope.() -> Unit = { Icon(
    imageVector = Icons.Default.CardGiftcard,
    contentDescription = "Patreon",
    modifier = Modifier.size(18.dp),
  );Spacer(modifier = Modifier.width(8.dp));Text(
    text = "Patreon Supporter Community",
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
  ) }

    /**
     * Accent-coloured 13.sp text with no icon, styled as an inline link inside its button.
     */
    internal val inviteBotLinkButtonContent: @Composable RowScope.() -> Unit = {
        Text("Invite Bot \uD83D\uDD17", color = Color(0xFF38BDF8), fontSize = 13.sp)
    }

    /**
     * Same icon, size and white tint as `refreshServersButtonContent`; only the label and content
     * description differ.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Retry",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Retry", color = Color.White, fontSize = 13.sp)
    }

    /**
     * The 16.dp icon plus a 6.dp spacer is slightly tighter than the 20.dp/8.dp pairing in the
     * Discord buttons.
     */
    internal val refreshServersButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Refresh",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Refresh Servers", color = Color.White, fontSize = 13.sp)
    }

    /**
     * Both bot-invite labels force white text at 13.sp, so they stay readable whatever colour the
     * button's container uses.
     */
    internal val reauthorizeBotButtonContent: @Composable RowScope.() -> Unit = {
        Text("Invite / Re-authorize Pit Crew Bot", color = Color.White, fontSize = 13.sp)
    }

    internal val inviteBotButtonContent: @Composable RowScope.() -> Unit = {
        Text("Invite Pit Crew Bot to Server", color = Color.White, fontSize = 13.sp)
    }

    /**
     * No size is set, so this label uses the default text size, unlike the 13.sp red cancel
     * labels.
     */
    internal val greyCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.Gray)
    }

    /**
     * Draws the same text, colour and size as `redCancelButtonContent`, as a separate lambda
     * instance.
     */
    internal val redCancelButtonContentCopy: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFF87171), fontSize = 13.sp)
    }

    /**
     * Same logo, size and spacing as `discordLoginButtonContent`, but the label is forced to white
     * and semibold instead of taking the button's content colour.
     */
    internal val discordReauthButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(Res.drawable.Discord_Symbol_Blurple),
            contentDescription = "Discord Logo",
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Re-authenticate with Discord",
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    }
}
