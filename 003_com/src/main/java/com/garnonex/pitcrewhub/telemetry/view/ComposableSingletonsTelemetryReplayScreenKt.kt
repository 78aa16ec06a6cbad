/*
 * Holds fixed pieces of composable UI (icons, labels and one icon-plus-title row) as lambdas
 * stored in vals on one object, so each one is created once and the same instance is handed out
 * every time it is read. None of the lambdas take arguments or capture outside state; every text,
 * icon, size and colour is a literal, so each one draws the same thing wherever it is placed. Some
 * have a RowScope receiver and can only run inside a row layout, such as a material3 Button's
 * content slot; the rest are plain `() -> Unit` slots. No call order is needed, but each lambda
 * only emits UI when invoked from inside a composition.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Being an object, it is initialised once on first access, and all the vals below are built then
 * and shared by every caller.
 */
object `ComposableSingletons$TelemetryReplayScreenKt` {

/**
 * copy(alpha = 0.7f) keeps white's RGB and only lowers opacity to 70%, so this icon reads dimmer
 * than the fully white icons further down.
 */
internal val `lambda$865262329`: @Composable () -> Unit = { 
    Icon(
            androidx.compose.material.icons.Icons.Default.Videocam,
            contentDescription = "Link Race Video",
            tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f)
        )
}

/**
 * The "up to 5" limit is only a literal in this label and nothing here enforces it, so the text
 * must be edited by hand if the allowed count changes.
 */
internal val `lambda$921146582`: @Composable () -> Unit = { 
    Text(
                text = "No presets saved yet (up to 5)",
                color = Color.Gray, fontSize = 12.sp
            )
}

/**
 * Modifier.size(16.dp) shrinks the icon below material3's default 24dp, so it can sit inside a
 * compact preset row.
 */
internal val `lambda$_526687598`: @Composable () -> Unit = { 
    Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.DeleteOutline,
                                contentDescription = "Delete preset",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFFEF4444)
                            )
}

/**
 * The contentDescription is the only spoken label, since this lambda draws an icon with no text
 * next to it.
 */
internal val `lambda$200686203`: @Composable () -> Unit = { 
    androidx.compose.material3.Icon(
                                            androidx.compose.material.icons.Icons.Default.Dashboard,
                                            contentDescription = "Configure Cards",
                                            tint = androidx.compose.ui.graphics.Color.White
                                        )
}

/**
 * Fixed message text; it shows nothing about which cards are active, so any count or detail would
 * need a different lambda that takes parameters.
 */
internal val `lambda$_1180341633`: @Composable () -> Unit = { 
    androidx.compose.material3.Text(
                                    text = "All cards are already active",
                                    color = androidx.compose.ui.graphics.Color.LightGray,
                                    fontSize = 13.sp
                                )
}

/**
 * Bold 11sp grey text, styled to act as a section heading above a list.
 */
internal val `lambda$1057623131`: @Composable () -> Unit = { 
    androidx.compose.material3.Text(
                                text = "ACTIVE CARDS",
                                color = androidx.compose.ui.graphics.Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                            )
}

/**
 * Plain text glyphs are used here instead of an icon, and at 10sp they stay small enough to sit
 * side by side with the down arrow below.
 */
internal val `lambda$563344203`: @Composable () -> Unit = { 
    androidx.compose.material3.Text(
                                    text = "▲",
                                    color = androidx.compose.ui.graphics.Color.White,
                                    fontSize = 10.sp
                                )
}

/**
 * Matches the up arrow above in colour and size, so the two read as a pair.
 */
internal val `lambda$_505146174`: @Composable () -> Unit = { 
    androidx.compose.material3.Text(
                                    text = "▼",
                                    color = androidx.compose.ui.graphics.Color.White,
                                    fontSize = 10.sp
                                )
}

/**
 * The tint uses the same ARGB literal as the delete icon's tint, and the 0xFF high byte makes it
 * fully opaque.
 */
internal val `lambda$_293848336`: @Composable () -> Unit = { 
    androidx.compose.material3.Icon(
                                        androidx.compose.material.icons.Icons.Default.Close,
                                        contentDescription = "Remove",
                                        modifier = Modifier.size(12.dp),
                                        tint = androidx.compose.ui.graphics.Color(0xFFEF4444)
                                    )
}

/**
 * Text only, with no icon, so it can serve as the label of a text-style button.
 */
internal val `lambda$_779859172`: @Composable () -> Unit = { 
    androidx.compose.material3.Text(
                                        "Reset to Default",
                                        color = androidx.compose.ui.graphics.Color(0xFF38BDF8),
                                        fontSize = 13.sp
                                    )
}

/**
 * This lambda and the one at lambda$1135126904 produce the same icon, but they are separate
 * instances, so editing one leaves the other unchanged.
 */
internal val `lambda$_1906465858`: @Composable () -> Unit = { 
    Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White
                )
}

/**
 * Likewise duplicated by lambda$620872147; keep the two in step if the home icon or its
 * description changes.
 */
internal val `lambda$_1486866877`: @Composable () -> Unit = { 
    Icon(
                    Icons.Default.Home,
                    contentDescription = "Go to Home",
                    tint = Color.White
                )
}

internal val `lambda$1135126904`: @Composable () -> Unit = { 
    Icon(
                                Icons.Default.ArrowBack,
                                contentDescription = "Back",
                                tint = Color.White
                            )
}

internal val `lambda$620872147`: @Composable () -> Unit = { 
    Icon(
                                Icons.Default.Home,
                                contentDescription = "Go to Home",
                                tint = Color.White
                            )
}

/**
 * The RowScope receiver means this lambda can only be placed in a row-based slot such as button
 * content, not in a plain `() -> Unit` slot.
 */
internal val `lambda$1943975442`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Text("Cancel", color = Color.Gray)
}

/**
 * Shown as a hint label; the example names in the brackets are part of the fixed string.
 */
internal val `lambda$1557490728`: @Composable () -> Unit = { 
    Text("Layout Name (e.g., Trail Braking, Corners)")
}

/**
 * The 24-character limit is stated only in this text, so any length check elsewhere has to match
 * it by hand.
 */
internal val `lambda$866586759`: @Composable () -> Unit = { 
    Text("Max 24 characters")
}

internal val `lambda$_1394544852`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Text("Save & Link", color = Color.White)
}

/**
 * The warning tint matches the delete and remove icons, which marks this as a destructive action.
 */
internal val `lambda$_2003870854`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Text("Remove Link", color = Color(0xFFEF4444))
}

/**
 * This cancel label uses LightGray, while the one at lambda$1943975442 uses Gray, so the two are
 * not interchangeable.
 */
internal val `lambda$_623228897`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Text("Cancel", color = Color.LightGray)
}

/**
 * spacedBy(8.dp) puts an 8dp gap between the icon and the title, and vertical centring lines up
 * the 16sp text with the icon's default 24dp height.
 */
internal val `lambda$_1152300992`: @Composable () -> Unit = { 
    Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes accessibility services skip the icon,
                    // leaving the Text beside it to carry the meaning.
                    Icon(Icons.Default.Videocam, contentDescription = null, tint = Color(0xFF38BDF8))
                    Text("Link Race Video (Desktop)", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
}

/**
 * The explicit Spacer sets the gap between icon and label, because this content relies on the
 * enclosing row's arrangement rather than its own.
 */
internal val `lambda$_2103361049`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Icon(Icons.Default.FolderOpen, contentDescription = "Choose File", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
                                                Spacer(Modifier.width(8.dp))
                                                Text("Choose Video File...", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The size is left unset on Text and the tint is left unset on the icon, so both take their
 * styling from the enclosing component, unlike most entries here.
 */
internal val `lambda$817322029`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(16.dp))
                                                Spacer(Modifier.width(6.dp))
                                                Text("Link Video Now", color = Color.White)
}

/**
 * The 12dp icon and 4dp spacer keep this label compact enough to match its 11sp bold text.
 */
internal val `lambda$_104187739`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text("Set as Lap Start", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * Icon only, so "Reset offset" is the sole label that screen readers announce.
 */
internal val `lambda$879068512`: @Composable () -> Unit = { 
    Icon(Icons.Default.Refresh, contentDescription = "Reset offset", modifier = Modifier.size(13.dp), tint = Color.LightGray)
}

/**
 * Medium weight at 11sp makes this a lighter, secondary action than the bold labels above.
 */
internal val `lambda$_1945403753`: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { 
    Text("Change Video", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

/**
 * Icons.Filled and Icons.Default refer to the same filled icon set, so this matches the style of
 * the other icons.
 */
internal val `lambda$1116451062`: @Composable () -> Unit = { 
    Icon(Icons.Filled.Add, contentDescription = "Zoom In", tint = Color.White)
}

/**
 * This is the counterpart of the zoom-in icon, and both share white tint and the default size.
 */
internal val `lambda$708370847`: @Composable () -> Unit = { 
    Icon(Icons.Filled.Remove, contentDescription = "Zoom Out", tint = Color.White)
}

}
