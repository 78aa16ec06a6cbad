/*
 * Draws the body of a home menu card from a HomeMenuItem: a dark thumbnail band with optional
 * badges on top, then an icon-and-title row and a description below it. Every size is the base
 * value times scaleFactor, so at 1.5 the band is 99dp tall and the title is 15sp. The thumbnail
 * and its badges share one Box, so they stack in the order written and later children draw over
 * earlier ones. isGrayedOut dims most elements and takes the top-right slot ahead of the WIP
 * badge. The caller owns isHovered, and because it is read here, the title recomposes whenever it
 * changes.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.discord_Symbol_Blurple

// Content of one menu card: thumbnail, badges, icon, title and description.
@Composable
private fun ColumnScope.MenuCardItemContent(
    scaleFactor: Float,
    doubleImageSize: Boolean,
    item: HomeMenuItem,
    isGrayedOut: Boolean,
    isHovered: MutableState<Boolean>
) {
    // The outer column lays out its children in two stacked parts. The thumbnail band has a fixed
    // height, and the text column below fills whatever height is left in the card.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start // Children of this Column will align to the start by default.
    ) {
        // Thumbnail area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((66*scaleFactor).dp)
                .background(Color(0xFF0F172A)),
            contentAlignment = Alignment.Center
        ) {
            // graphicsLayer scales the thumbnail only when it is drawn. Layout still gives this
            // Box the band's own size, so the band height stays (66*scaleFactor).dp whatever the
            // zoom.
            Box(modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // With doubleImageSize the thumbnail is drawn 1.75 times its laid-out size,
                    // otherwise 1.5 times. On a 66dp band that means drawing about 115dp or 99dp
                    // of height.
                    scaleX = if (doubleImageSize) 1.75f else 1.5f
                    scaleY = if (doubleImageSize) 1.75f else 1.5f
                    // With the origin at (0,0), the top-left corner stays fixed and the enlarged
                    // image grows only right and down. The extra part is therefore pushed toward
                    // the bottom and end edges instead of being centred.
                    transformOrigin = TransformOrigin(0f, 0f) // Scale from top-left
                },
                contentAlignment = Alignment.TopStart // Align children to top-start
            )         {
                // The item supplies its own composable for the thumbnail, and it is placed at the
                // top-start of the scaled Box.
                item.thumbnail()
            }
            // TG badge in top-left
            if(item.isPro&&LocalIsInTestGroup.current) {
                // This badge appears only when the item is pro and LocalIsInTestGroup reports
                // true. It is drawn before the grayed-out overlay, so on a grayed card the overlay
                // dims it as well.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(Color(0xFFF59E0B), Color(0xFFD97706))
                            ),
                            RoundedCornerShape(
                                topStart = (12 * scaleFactor).dp,
                                bottomEnd = (8 * scaleFactor).dp
                            )
                        )
                        .padding(
                            horizontal = (6 * scaleFactor).dp,
                            vertical = (2 * scaleFactor).dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The star and label sit side by side with a 3dp gap at scale 1, both
                    // vertically centred.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((3 * scaleFactor).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The contentDescription gives screen readers the meaning of the short
                        // "TG" label.
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "\"Test-group\"(TG) version Feature",
                            modifier = Modifier.size((7 * scaleFactor).dp),
                            tint = Color.Black
                        )
                        // At scaleFactor 1 the text is 6sp, matching the other badge labels.
                        Text(
                            "TG",
                            color = Color.Black,
                            fontSize = (6 * scaleFactor).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // "Login Required" or WIP badge in top-right
            if (isGrayedOut) {
                // Overlay for grayed-out state
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0F172A).copy(alpha = 0.65f))
                )
                // "Login Required" Badge in top-right
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding((6 * scaleFactor).dp)
                        .background(
                            Color(0xFF5865F2).copy(alpha = 0.15f),
                            RoundedCornerShape((4 * scaleFactor).dp)
                        )
                        .border(
                            1.dp,
                            Color(0xFF5865F2).copy(alpha = 0.7f),
                            RoundedCornerShape((4 * scaleFactor).dp)
                        )
                        .padding(horizontal = (4 * scaleFactor).dp, vertical = (2 * scaleFactor).dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Icon and text get a 3dp gap at scale 1. The whole badge is padded 6dp in
                    // from the band's top-end corner.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((3 * scaleFactor).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Color.Unspecified applies no tint, so the drawable's own colours are
                        // kept.
                        Icon(
                            painter = painterResource(Res.drawable.discord_Symbol_Blurple),
                            contentDescription = "Requires Discord Login",
                            modifier = Modifier.size((8 * scaleFactor).dp),
                            tint = Color.Unspecified
                        )
                        // The label colour is a lighter shade than the badge border, so the text
                        // stands out against the faint tinted background.
                        Text(
                            text = "Login Required",
                            color = Color(0xFF818CF8),
                            fontSize = (6 * scaleFactor).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else if (item.isWip) {
                // The WIP badge is only reached when the card is not grayed out. When both flags
                // are set, the Login Required badge wins and WIP is not shown.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding((6 * scaleFactor).dp)
                        .background(
                            Color(0xFFD97706),
                            RoundedCornerShape((3 * scaleFactor).dp)
                        )
                        .padding(
                            horizontal = (4 * scaleFactor).dp,
                            vertical = (2 * scaleFactor).dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // White bold text on the solid amber background, at the same 6sp base size as
                    // the other badges.
                    Text(
                        "WIP",
                        color = Color.White,
                        fontSize = (6 * scaleFactor).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Text content area
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding((7 * scaleFactor).dp)
        ) {
            // The icon and title share one centred row with a 4dp gap at scale 1.
            Row(
                horizontalArrangement = Arrangement.spacedBy((4 * scaleFactor).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No contentDescription is given because the title text next to it already names
                // the item. Only the tint changes with the grayed-out state.
                Icon(
                    imageVector = item.icon,
                    contentDescription = null, // Decorative
                    modifier = Modifier.size((22 * scaleFactor).dp),
                    tint = if (isGrayedOut) Color.Gray.copy(alpha = 0.5f) else Color(0xFF38BDF8)
                )
                // The title colour and underline are chosen on each recomposition from isGrayedOut
                // and the current hover value.
                Text(
                    text = item.title,
                    color = when {
                        // Grayed out is checked first, so hovering over a disabled card never
                        // turns the title blue.
                        isGrayedOut -> Color.White.copy(alpha = 0.4f)
                        // A hovered card that is enabled gets the same accent blue as the icon,
                        // plus an underline.
                        isHovered.value -> Color(0xFF38BDF8)
                        else -> Color.White
                    },
                    fontSize = (10 * scaleFactor).sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (isHovered.value && !isGrayedOut) TextDecoration.Underline else TextDecoration.None
                )
            }
            // A 2dp gap at scale 1 separates the title row from the description.
            Spacer(modifier = Modifier.height((2 * scaleFactor).dp))
            // The description keeps its size when grayed out and only drops its alpha from 0.8 to
            // 0.25. The line height of 11 at base size 8 spaces out text that wraps onto more than
            // one line.
            Text(
                text = item.description,
                color = if (isGrayedOut) Color.LightGray.copy(alpha = 0.25f) else Color.LightGray.copy(alpha = 0.8f),
                fontSize = (8 * scaleFactor).sp,
                lineHeight = (11 * scaleFactor).sp
            )
        }
    }
}
