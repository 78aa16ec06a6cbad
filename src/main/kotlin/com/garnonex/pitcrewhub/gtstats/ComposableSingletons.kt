/*
 * Holds reusable Compose UI fragments: button contents, standalone icons and lazy-list placeholder
 * items, all kept as lambda properties of the nested GtStatsScreenKt object. Lambdas with a
 * RowScope receiver go into row-scoped content slots such as a button's content; plain () -> Unit
 * lambdas fit icon slots; LazyItemScope lambdas fit lazy list item content. The lambdas are
 * created once, when the object is first accessed, and run again on each composition that uses
 * them. The only outside call is isMobilePlatform(), which picks the token button's label. No call
 * order is needed between them.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.isMobilePlatform

object ComposableSingletons {

    /**
     * Every property is an internal var, so assigning a new lambda anywhere in the module changes
     * what every later composition of that slot draws.
     */
    object GtStatsScreenKt {
        /**
         * Icon and label share one green tint, and the 4.dp spacer matches the gap used by the
         * other icon-plus-label buttons except the token button.
         */
        internal var addDriverButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = "Add Driver",
                imageVector = Icons.Filled.Add,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF4ADE80),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Add Driver",
                color = Color(0xFF4ADE80),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Only the icon carries the purple accent while the label stays white; the icon's
         * contentDescription is longer than the visible "Compare" text.
         */
        internal var compareButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = "Compare with Friends",
                imageVector = Icons.Filled.Person,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFA855F7),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Compare",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Same icon-then-label pattern, with the accent colour on the Send icon only.
         */
        internal var shareButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = "Share to Discord",
                imageVector = Icons.Filled.Send,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF5865F2),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Share",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Icon and label are both white, so this button has no accent colour of its own.
         */
        internal var refreshButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = "Refresh",
                imageVector = Icons.Filled.Refresh,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Refresh",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Red is applied to both icon and label, matching the Add Driver style rather than the
         * white-label buttons.
         */
        internal var logoutButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = "Logout",
                imageVector = Icons.Filled.ExitToApp,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFEF4444),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Logout",
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * The null contentDescription leaves the Text label as the only accessible name.
         * isMobilePlatform() is evaluated inside the lambda body, so the label is chosen on each
         * composition, not fixed when the object is created. This button uses a wider 6.dp gap,
         * bold weight and the default font size.
         */
        internal var enterTokenButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                contentDescription = null,
                imageVector = Icons.Filled.Key,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = if (isMobilePlatform()) "Enter JWT Token" else "Enter JSESSIONID",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Text only, with an explicit muted colour so it does not take the surrounding content
         * colour.
         */
        internal var dismissButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                "Dismiss",
                color = Color(0xFF9EAFC9),
            )
        }

        /**
         * Unstyled Text, so colour and size come from the enclosing slot's content defaults. The
         * same holds for the next two buttons.
         */
        internal var signInButtonContent: @Composable RowScope.() -> Unit = {
            Text("Sign In")
        }

        internal var tryAgainButtonContent: @Composable RowScope.() -> Unit = {
            Text("Try Again")
        }

        internal var updateCredentialsButtonContent: @Composable RowScope.() -> Unit = {
            Text("Update Credentials")
        }

        /**
         * No receiver, so this fits slots typed as plain () -> Unit rather than row content.
         */
        internal var dismissIcon: @Composable () -> Unit = {
            Icon(
                modifier = Modifier.size(16.dp),
                imageVector = Icons.Filled.Close,
                contentDescription = "Dismiss",
                tint = Color(0xFFFDE68A),
            )
        }

        /**
         * The label comes before the arrow, the reverse of the other buttons, so the dropdown
         * arrow trails the text. The icon has no tint and uses the ambient content colour.
         */
        internal var savedDriversButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                "Saved Drivers",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = "Saved Drivers",
            )
        }

        /**
         * The plus sign is part of the text, not an icon, and the size is 13.sp against the 12.sp
         * of the icon buttons.
         */
        internal var plusAddDriverButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                "+ Add Driver",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * A smaller 14.dp icon and 13.sp text, both without explicit colours, distinguish this
         * from refreshButtonContent.
         */
        internal var smallRefreshButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Refresh",
                modifier = Modifier.size(14.dp),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Refresh",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * Carries only an icon, with the same blurple tint as shareButtonContent.
         */
        internal var shareActiveEventsIcon: @Composable () -> Unit = {
            Icon(
                modifier = Modifier.size(16.dp),
                imageVector = Icons.Filled.Share,
                contentDescription = "Share Active Events to Discord",
                tint = Color(0xFF5865F2),
            )
        }

        /**
         * The fixed 200.dp height with centred content gives the list a visible placeholder row
         * rather than a collapsed one while data is loading.
         */
        internal var loadingItem: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }

        /**
         * Uses the same 200.dp centred box as loadingItem, so swapping between the two states does
         * not change the row height.
         */
        internal var noStatisticsItem: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "No player statistics available for this period.",
                    color = Color.White,
                )
            }
        }
    }
}
