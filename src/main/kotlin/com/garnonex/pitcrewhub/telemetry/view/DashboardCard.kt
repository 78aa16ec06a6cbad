/*
 * Draws the frame that each dashboard card sits in. Callers fill named slots. The header row is
 * built first: icon, heading, subtitle, title extras and an info icon, then a weighted spacer that
 * pushes the action slots to the right. Below it, a weighted column holds exactly one of the body
 * lambdas. The info text comes from description or instructions. The remembered showInfo flag
 * links the info icon to an AlertDialog drawn outside the card's Column.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The frame every dashboard card is drawn in: the theme's card colours (pure black when
 * LocalPureBlackBackground is on), a title row with optional subtitle, header content and
 * actions, then the card's content.
 */
@Composable
fun DashboardCard(
    modifier: Modifier = Modifier,
    title: String = "",
    subtitle: String? = null,
    contentPadding: Dp = 10.dp,
    headerContent: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    label: String? = null,
    icon: (@Composable () -> Unit)? = null,
    description: String? = null,
    instructions: String? = null,
    headerTrailing: (@Composable RowScope.() -> Unit)? = null,
    titleTrailingContent: (@Composable RowScope.() -> Unit)? = null,
    headerRight: (@Composable RowScope.() -> Unit)? = null,
    headerActions: (@Composable RowScope.() -> Unit)? = null,
    expandedHeaderContent: (@Composable RowScope.() -> Unit)? = null,
    endContent: (@Composable RowScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    standaloneContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    // The cards name the same slots differently: a label stands for the title when there is none,
    // the info text opens from an icon, and the right-hand header slots and body alternatives are
    // drawn where actions and content go.
    val heading = title.ifEmpty { label.orEmpty() }
    // When title is empty the label becomes the heading, so it is reused as subtitle only when a
    // title exists. For example, title "DR" with label "Live" gives subtitle "Live", while title
    // "" with label "Live" gives heading "Live" and no subtitle.
    val sub = subtitle ?: label.takeIf { title.isNotEmpty() }
    // description takes precedence over instructions. When both are null, neither the info icon
    // nor the dialog appears.
    val info = description ?: instructions
    // Set by the info icon's click and cleared by dismissing the dialog or pressing OK. It resets
    // when the card leaves composition.
    var showInfo by remember { mutableStateOf(false) }
    val colors = LocalDashboardColors.current
    val pureBlack = LocalPureBlackBackground.current
    val shape = RoundedCornerShape(12.dp)
    // Background and border share one shape. In pure black mode the border uses a fixed grey
    // instead of the theme's cardBorder.
    Column(
        modifier = modifier
            .background(if (pureBlack) Color.Black else colors.cardBackground, shape)
            .border(1.dp, if (pureBlack) Color(0xFF1F2937) else colors.cardBorder, shape)
            .padding(top = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            icon?.invoke()
            // weight with fill = false lets a long heading shrink and ellipsize without claiming
            // the free space. The heading is uppercased here only; the dialog shows it as given.
            Text(
                heading.uppercase(),
                color = colors.unitTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            if (sub != null) {
                Text(sub, color = colors.unitTextColor.copy(alpha = 0.7f), fontSize = 10.sp, maxLines = 1)
            }
            headerContent?.invoke()
            headerTrailing?.invoke(this)
            titleTrailingContent?.invoke(this)
            // The icon appears only when there is info text, so the dialog can never open empty.
            if (info != null) {
                Icon(
                    Icons.Default.Info, contentDescription = "Card info", tint = colors.unitTextColor,
                    modifier = Modifier.size(14.dp).clickable { showInfo = true }
                )
            }
            // Takes all leftover width, so every slot invoked after it is packed against the right
            // edge.
            Spacer(Modifier.weight(1f))
            // These five right-hand slots are independent and drawn in this order, so passing
            // several shows them side by side.
            actions?.invoke(this)
            headerRight?.invoke(this)
            headerActions?.invoke(this)
            expandedHeaderContent?.invoke(this)
            endContent?.invoke(this)
        }
        Spacer(Modifier.height(4.dp))
        // weight(1f) gives the content whatever height the card has left after the header. The
        // vertical padding is half of contentPadding, so the default gives 10dp horizontal and 5dp
        // vertical.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = contentPadding, vertical = contentPadding / 2)) {
            (body ?: standaloneContent ?: content)()
        }
        Spacer(Modifier.width(0.dp))
    }
    // Drawn after the Column, so the dialog is not clipped by the card. The info check repeats the
    // icon's condition.
    if (showInfo && info != null) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = { Text(heading, color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text(info, color = Color(0xFFCBD5E1), fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("OK") } },
            containerColor = Color(0xFF1E293B)
        )
    }
}
