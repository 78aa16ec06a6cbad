/*
 * Holds the settings screen's fixed composable pieces as values of one object, so each label, icon
 * and button body is created once and the same instance is handed to every caller on every
 * recomposition. Most values take a RowScope receiver, the receiver a Row-based content slot such
 * as a Material button's content provides. The values with no receiver fit plain slots like a text
 * field's label, placeholder or icon. The largest value is the feature-flag panel, which reads
 * each FeatureFlag through FeatureFlags.observe and writes switch changes back through
 * FeatureFlags.setEnabledAsync, so its switches show stored state rather than local variables.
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
import androidx.compose.runtime.remember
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
 * Every field is a read-only reference set when the object is first used, so its identity never
 * changes while the app runs.
 */
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Placeholder for the settings search field. The terms it lists are wording only, and nothing
     * in this object filters settings by them.
     */
    internal val `lambda$1551278528`: @Composable () -> Unit = {
        Text(
            "Search settings (e.g. shift tone, IP, delta, voice, theme)...",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }

    /**
     * The tint matches the accent used by the reset label, the flag badge, the panel header and
     * the invite link, so changing it here alone breaks that match.
     */
    internal val `lambda$963886785`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = "Search",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF38BDF8)
        )
    }

    /**
     * At 18dp the clear icon is smaller than the 20dp search icon, and it is tinted gray so it
     * reads as secondary.
     */
    internal val `lambda$622585851`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Clear,
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = Color.Gray
        )
    }

    internal val `lambda$904113623`: @Composable RowScope.() -> Unit = {
        Text("Test Shift Audio Tone")
    }

    internal val `lambda$2143515762`: @Composable RowScope.() -> Unit = {
        Text("Configure Manual IP Override (Advanced)", fontSize = 13.sp)
    }

    /**
     * Label for the manual address field. It displays text only; any checking of the entered value
     * happens wherever the field's state is kept.
     */
    internal val `lambda$_511556204`: @Composable () -> Unit = {
        Text("PlayStation IP Address")
    }

    /**
     * The example address is shown as placeholder text only and is never used as a default value.
     */
    internal val `lambda$_190575403`: @Composable () -> Unit = {
        Text("e.g. 192.168.1.150")
    }

    internal val `lambda$_1652980838`: @Composable RowScope.() -> Unit = {
        Text("Save IP Address")
    }

    internal val `lambda$1153010994`: @Composable RowScope.() -> Unit = {
        Text("Reset to Automatic Discovery", color = Color(0xFF38BDF8))
    }

    internal val `lambda$81209737`: @Composable RowScope.() -> Unit = {
        Text("Hide", color = Color.Gray)
    }

    internal val `lambda$_116154837`: @Composable () -> Unit = {
        Text("Custom Port Number")
    }

    /**
     * The example port is placeholder text only, and this object applies no range check to what
     * the user types.
     */
    internal val `lambda$147866028`: @Composable () -> Unit = {
        Text("e.g. 33740")
    }

    internal val `lambda$1194458261`: @Composable RowScope.() -> Unit = {
        Text("Save Port")
    }

    internal val `lambda$2065492175`: @Composable RowScope.() -> Unit = {
        Text("Test Reference Braking Beep", color = Color.White)
    }

    internal val `lambda$1027775390`: @Composable RowScope.() -> Unit = {
        Text("Test Voice Announcement", color = Color.White)
    }

    internal val `lambda$561331093`: @Composable RowScope.() -> Unit = {
        Text("Test Radio Beep (Voice Ready)", color = Color.White)
    }

    internal val `lambda$_338744323`: @Composable RowScope.() -> Unit = {
        Text("Disconnect Voice Channel")
    }

    /**
     * Same content as lambda$861746327 but a separate instance, so editing one leaves the other
     * caller's label unchanged.
     */
    internal val `lambda$895808333`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFF87171), fontSize = 13.sp)
    }

    /**
     * Color.Unspecified tells Icon to apply no tint, so the logo drawable keeps its own colors
     * instead of being recolored.
     */
    internal val `lambda$_1058747467`: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(Res.drawable.Discord_Symbol_Blurple),
            contentDescription = "Discord Logo",
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(8.dp))
        Text("Login with Discord")
    }

    /**
     * Plain label with no color argument, so it takes the content color of the slot that hosts it.
     */
    internal val `lambda$_371624858`: @Composable RowScope.() -> Unit = {
        Text("Connect Discord Voice Channel")
    }

    // Badge shown next to the feature flag section header
    internal val `lambda$323460717`: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .background(Color(0xFF38BDF8).copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                "Dev / Internal",
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Builds the whole flag panel: a header with the badge, an explanatory note, then one row per
     * entry of FeatureFlag.entries in declaration order.
     */
    internal val `lambda$_331178588`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            // The badge value is passed in as the header's trailing content, so the header draws
            // it wherever it places that slot.
            SettingsSectionHeader(
                "FEATURE FLAGS & EXPERIMENTAL LAB",
                Icons.Default.Tune,
                Color(0xFF38BDF8),
                `lambda$323460717`
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Toggle unreleased and experimental features. All new features start disabled by default and are completely hidden from regular end users.",
                color = Color.LightGray,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(16.dp))
            // One row with a switch per feature flag
            FeatureFlag.entries.forEachIndexed { index, flag ->
                val isFlagEnabled by FeatureFlags.observe(flag).collectAsState(initial = flag.defaultEnabled)
                // A divider goes only before rows after the first, so three flags produce two
                // dividers and a single flag produces none.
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
                    // The weight of 1f gives the text column all the width the switch leaves free,
                    // so long descriptions wrap instead of pushing the switch off the row.
                    Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                flag.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.width(8.dp))
                            // A small pill holds flag.targetVersion, which is shown exactly as
                            // stored, with no formatting applied here.
                            Box(
                                modifier = Modifier
                                    .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    flag.targetVersion,
                                    color = Color.LightGray,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(flag.description, color = Color.Gray, fontSize = 12.sp)
                    }
                    // isFlagEnabled starts as flag.defaultEnabled and then follows what
                    // FeatureFlags.observe emits. The switch changes only when a new value is
                    // emitted, never directly on tap. remember(flag) keeps one callback instance
                    // per flag across recompositions.
                    Switch(
                        checked = isFlagEnabled,
                        onCheckedChange = remember(flag) {
                            { checked: Boolean -> FeatureFlags.setEnabledAsync(flag, checked) }
                        }
                    )
                }
            }
        }
    }

    internal val `lambda$_1576618516`: @Composable RowScope.() -> Unit = {
        Text("Invite Bot \uD83D\uDD17", color = Color(0xFF38BDF8), fontSize = 13.sp)
    }

    /**
     * Shares the refresh icon with lambda$1163347855 but has its own contentDescription, so screen
     * readers tell the two actions apart.
     */
    internal val `lambda$_1333379826`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Retry",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Retry", color = Color.White, fontSize = 13.sp)
    }

    internal val `lambda$1163347855`: @Composable RowScope.() -> Unit = {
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
     * This label and the next one differ only in wording, and this object does not choose between
     * them.
     */
    internal val `lambda$_1383771436`: @Composable RowScope.() -> Unit = {
        Text("Invite / Re-authorize Pit Crew Bot", color = Color.White, fontSize = 13.sp)
    }

    internal val `lambda$_236259143`: @Composable RowScope.() -> Unit = {
        Text("Invite Pit Crew Bot to Server", color = Color.White, fontSize = 13.sp)
    }

    /**
     * A gray Cancel label at default size, unlike the red 13sp Cancel variants above and below.
     */
    internal val `lambda$_522993899`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.Gray)
    }

    internal val `lambda$861746327`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFF87171), fontSize = 13.sp)
    }

    /**
     * Same logo pattern as the login button, but the label sets white, semibold text itself rather
     * than inheriting the slot's color.
     */
    internal val `lambda$_1077553873`: @Composable RowScope.() -> Unit = {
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

    /**
     * No tint is given, so the icon uses Icon's default tint, the current content color, and
     * matches the surrounding button text.
     */
    internal val `lambda$_134750156`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.CardGiftcard,
            contentDescription = "Patreon",
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Patreon Supporter Community",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
