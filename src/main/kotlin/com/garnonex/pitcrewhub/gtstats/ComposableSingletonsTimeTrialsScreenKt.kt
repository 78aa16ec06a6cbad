/*
 * Holds ready-made composable lambdas for the time trials screen as properties of a single object:
 * icon-and-label button contents, plain text labels, search placeholders and an empty-state card.
 * Because the properties are vals on an object, each lambda is created once and the same instance
 * is reused wherever it is passed. The receiver on each property type restricts where it can be
 * invoked: RowScope ones only inside a Row-scoped slot, ColumnScope inside a Column-scoped slot,
 * LazyItemScope inside a lazy list item. The only internal link is noDataItem, which reads
 * noDataCardContent as the content of its Card.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Backquoted name is kept as written because the dollar sign is not legal in a plain Kotlin
 * identifier; callers refer to it by this exact name.
 */
internal object `ComposableSingletons$TimeTrialsScreenKt` {
    /**
     * Icon and label share one colour and a 4.dp spacer separates them; contentDescription repeats
     * the label text for accessibility.
     */
    internal val addDriverButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Add Driver",
                modifier = Modifier.size(16.dp),
                tint = Color(4283096704L)
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Add Driver",
                color = Color(4283096704L),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

    /**
     * Unlike the add-driver content, only the icon takes the custom tint while the label is white,
     * so the two parts are coloured independently.
     */
    internal val shareButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Share Selection",
                modifier = Modifier.size(16.dp),
                tint = Color(4283983346L)
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Share",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

    /**
     * Text only, with no icon and no RowScope members used, so the receiver type just matches the
     * slot it is meant for.
     */
    internal val viewPhotosButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "View Photos ↗",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    internal val closeButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Close",
                color = Color.LightGray
            )
        }

    /**
     * Identical to redDismissButtonContent apart from the colour value, so the two give the same
     * label in different colours.
     */
    internal val blueDismissButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Dismiss",
                color = Color(4286436348L),
                fontWeight = FontWeight.Bold
            )
        }

    internal val redDismissButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Dismiss",
                color = Color(4294747557L),
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * No receiver, unlike the button contents, so it can be passed to any plain composable slot.
     */
    internal val driverNamePlaceholder: @Composable () -> Unit =
        {
            Text(
                text = "Search driver name...",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }

    /**
     * Same size and grey colour as driverNamePlaceholder, so the two hint texts match each other.
     */
    internal val rankPlaceholder: @Composable () -> Unit =
        {
            Text(
                text = "Rank",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }

    internal val goButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Go",
                color = Color.Black,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * The inner Column fills the width so that CenterHorizontally centres the icon and both texts
     * across the whole card rather than within their own width.
     */
    internal val noDataCardContent: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.Timer,
                    contentDescription = "No Data",
                    modifier = Modifier.size(48.dp),
                    tint = Color.Gray
                )
                // Gaps step down from 16.dp after the icon to 8.dp between heading and body text,
                // grouping the two texts more tightly.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Data Unavailable Temporarily",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                // TextAlign.Center is needed as well as the column alignment, since the column
                // only centres the text box and this centres each wrapped line of the long
                // message.
                Text(
                    text = "Please ensure you are signed into your PlayStation Network account to view live Time Trial events and leaderboards.",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

    /**
     * Modifier order matters: padding comes before border, so the 32.dp vertical space lies
     * outside the outline, and the border and the Card both use a 12.dp RoundedCornerShape so the
     * outline follows the card's corners. noDataCardContent is read when this lambda runs, after
     * the object has been initialised, so it is already set by then.
     */
    internal val noDataItem: @Composable LazyItemScope.() -> Unit =
        {
            val modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp)
                .border(
                    1.dp,
                    Color(369098751),
                    RoundedCornerShape(12.dp)
                )
            Card(
                modifier = modifier,
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(4280166715L)
                ),
                content = noDataCardContent
            )
        }
}
