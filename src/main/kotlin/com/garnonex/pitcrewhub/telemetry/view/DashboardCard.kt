package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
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
    title: String,
    subtitle: String? = null,
    contentPadding: Dp = 10.dp,
    headerContent: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalDashboardColors.current
    val pureBlack = LocalPureBlackBackground.current
    val shape = RoundedCornerShape(12.dp)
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
            Text(
                title.uppercase(),
                color = colors.unitTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            if (subtitle != null) {
                Text(subtitle, color = colors.unitTextColor.copy(alpha = 0.7f), fontSize = 10.sp, maxLines = 1)
            }
            headerContent?.invoke()
            Spacer(Modifier.weight(1f))
            actions?.invoke(this)
        }
        Spacer(Modifier.height(4.dp))
        Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = contentPadding, vertical = contentPadding / 2)) {
            content()
        }
        Spacer(Modifier.width(0.dp))
    }
}
