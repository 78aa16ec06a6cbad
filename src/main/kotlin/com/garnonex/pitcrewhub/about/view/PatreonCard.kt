/*
 * Renders a Compose card for Patreon membership that shows one of two layouts, chosen by
 * patreonStatus.connected. When connected, it shows the member's name, an optional email, a
 * thank-you line and a manage button. Otherwise it shows a pitch with a subscribe button and a
 * link button. The card keeps no state of its own: every click goes out through the two callbacks.
 * Only new patreonStatus or isLinking values from the caller change what is drawn. Subscribe and
 * manage both call onOpenCampaignUrl.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Display card for Patreon membership status, offering linking/status display.
 */
@Composable
fun PatreonCard(
    patreonStatus: com.garnonex.pitcrewhub.patreon.model.PatreonStatus,
    onOpenCampaignUrl: () -> Unit,
    onLinkAccount: () -> Unit,
    isLinking: Boolean,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its size or padding applies outside the card.
    // Background and border share the same 12dp shape so the outline follows the fill. Padding
    // comes after both, so it insets only the content and not the painted area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFF1E293B),
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0xFF334155),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(16.dp)
    ) {
        // The 12dp spacing separates the header row from whichever content branch is drawn below
        // it.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The emoji and title sit in their own Row so they stay together on the left,
                // while the outer SpaceBetween pushes the badge to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🎁 ", fontSize = 20.sp)
                    Text(
                        "Patreon Membership",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                
                // The badge gets the whole status object, and what it draws is decided inside
                // MembershipBadge.
                MembershipBadge(patreonStatus = patreonStatus)
            }
            
            // Content
            if (patreonStatus.connected) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // fullName is put in as is, so an empty name leaves the line reading just
                    // "Connected as: ".
                    Text(
                        text = "Connected as: ${patreonStatus.fullName}",
                        fontSize = 15.sp,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold
                    )
                    // isNotBlank drops the email row for both empty and whitespace-only values, so
                    // no bare "Email:" label appears.
                    if (patreonStatus.email.isNotBlank()) {
                        Text(
                            text = "Email: ${patreonStatus.email}",
                            fontSize = 13.sp,
                            color = Color(0xFF94A3B8)
                        )
                    }
                    Text(
                        text = "Thank you for supporting Pit Crew Hub! Your premium features are active.",
                        fontSize = 14.sp,
                        color = Color(0xFF34D399)
                    )
                    
                    // The column also adds 8dp before and after this spacer, so the manage button
                    // ends up 8 + 4 + 8 = 20dp below the thank-you text.
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // The manage button reuses onOpenCampaignUrl, the same callback as the
                    // subscribe button in the other branch, so there is no separate manage action.
                    Button(
                        onClick = onOpenCampaignUrl,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF334155),
                            contentColor = Color.White
                        )
                    ) {
                        Text("🔧 Manage Patreon Subscription", fontSize = 13.sp)
                    }
                }
            } else {
                // The two appended parts are joined with no separator, so the trailing space at
                // the end of the first part is what keeps the words apart.
                Text(
                    text = buildString {
                        append("Support Pit Crew Hub development, cover cloud telemetry server infrastructure, ")
                        append("and gain access to subscriber tools and cloud backups.")
                    },
                    fontSize = 14.sp,
                    color = Color(0xFF94A3B8)
                )
                
                // Each button has weight(1f), so the two split the row width evenly after the 8dp
                // gap. Top alignment keeps their tops level even if one label wraps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Subscribe button
                    Button(
                        onClick = onOpenCampaignUrl,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF424D),
                            contentColor = Color.White
                        )
                    ) {
                        Text("📱 Subscribe on Patreon", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    
                    // Link/Linking button
                    if (isLinking) {
                        // While isLinking is true, this disabled button takes the place of the
                        // link button. enabled = false blocks clicks, so the empty onClick never
                        // runs. The disabled colors are set to match the normal look, so it
                        // doesn't grey out, and it has no hand hover icon.
                        Button(
                            onClick = {},
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF334155),
                                disabledContainerColor = Color(0xFF334155),
                                disabledContentColor = Color.White
                            ),
                            enabled = false
                        ) {
                            Text("Linking...", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // Clicking only calls onLinkAccount. The label changes to "Linking..."
                        // only once the caller passes isLinking = true.
                        Button(
                            onClick = onLinkAccount,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF334155),
                                contentColor = Color.White
                            )
                        ) {
                            Text("🔗 Link Patreon Account", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
