/*
 * Shows the signed-in user's profile: name, login kind, Discord details and, for a test group
 * only, a community patronage panel with refresh and Patreon buttons. On first composition a
 * LaunchedEffect reads the saved session token and profile fields, fetches the patronage status
 * when a token exists, then asks AvatarManager to load the avatar. Everything it fetches lands in
 * remembered state variables, so each assignment recomposes the card. The refresh button repeats
 * the status fetch in a coroutine from rememberCoroutineScope and drives a small spinner through
 * isLoadingBilling. ProfileDetailRow lays out each label/value pair of the details list.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import kotlinx.coroutines.launch

@Composable
fun UserProfileScreen(
    onBack: () -> Unit,
    onOpenDrawer: () -> Unit = {},
    onNavigateToPatreon: () -> Unit = {},
    onRefreshProStatus: () -> Unit = {}
) {
    // Shows "Loading..." only until the effect below runs. After that it always holds the saved
    // username or "Guest", whether or not a token was found.
    var username by remember { mutableStateOf("Loading...") }
    var globalName by remember { mutableStateOf<String?>(null) }
    var discordId by remember { mutableStateOf<String?>(null) }
    // The starting "Guest" is replaced by the effect with either "Discord Authentication" or
    // "Guest Session". The Discord rows further down key off this text.
    var loginType by remember { mutableStateOf("Guest") }
    // Delegated read of AvatarManager's state, so this screen recomposes whenever that bitmap
    // changes, including changes made outside this screen.
    val avatarBitmap by AvatarManager.avatarBitmap
    var patreonStatus by remember { mutableStateOf<PatreonStatus?>(null) }
    // True only while a refresh coroutine is running. It swaps the refresh glyph for a spinner.
    var isLoadingBilling by remember { mutableStateOf(false) }
    var urlToOpen by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    if (urlToOpen != null) {
        openUrl(urlToOpen!!)
        urlToOpen = null
    }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        val token = readSessionToken()
        // The saved username is read even when there is no token, so a guest can still see a
        // stored name.
        username = readSavedUsername() ?: "Guest"
        
        if (token != null) {
            loginType = "Discord Authentication"
            globalName = readSavedGlobalName()
            discordId = readSavedDiscordId()
            try {
                // Any exception is swallowed, and then patreonStatus stays null. The panel then
                // treats the user as a non-supporter and shows the free text.
                val status = PatreonApiClient.fetchPatreonProfile(token)
                patreonStatus = status
            } catch (e: Exception) {
                // Silently handle failures on screen load
            }
        } else {
            loginType = "Guest Session"
        }
        
        // Runs only after the status fetch has returned or failed, in both the token and guest
        // branches. The avatar load therefore waits on that network call.
        AvatarManager.loadAvatar()
    }

    // The Box applies background before padding(paddingValues). The dark colour therefore fills
    // the whole window behind the top bar, while the card is inset below it.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AppTopBar(
                title = "User Profile",
                onMenuClick = onOpenDrawer,
                onBackClick = onBack
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A2B4C))
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Modifier order matters here. widthIn caps the width and fillMaxWidth then takes
            // min(available, 480dp). Padding is applied inside that width, and the border is drawn
            // on the padded bounds so it lines up with the card shape. For example, on a 1000dp
            // window the visible card is 480 − 2·24 = 432dp wide.
            Card(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(24.dp)
                    .border(
                        width = 1.dp,
                        color = Color(0x22FFFFFF),
                        shape = RoundedCornerShape(16.dp)
                    ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1E36))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Avatar
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF1E293B))
                            .border(3.dp, Color(0xFF38BDF8), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar slot shows a spinner for as long as the bitmap is null,
                        // whatever the reason.
                        if (avatarBitmap != null) {
                            Image(
                                bitmap = avatarBitmap!!,
                                contentDescription = "User Avatar",
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            CircularProgressIndicator(color = Color(0xFF38BDF8))
                        }
                    }

                    // Badge/Username
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = username,
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = loginType,
                            color = Color(0xFF38BDF8),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    HorizontalDivider(thickness = 1.dp, color = Color(0x11FFFFFF))

                    // Details
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        ProfileDetailRow("Driver Name", username)
                        // Only "Discord Authentication" contains "Discord", and that value is set
                        // only when a token existed. Guest sessions never show these two rows.
                        if (loginType.contains("Discord")) {
                            // Each value falls back to "N/A" when its saved field was null.
                            ProfileDetailRow("Discord Display Name", globalName ?: "N/A")
                            ProfileDetailRow("Discord Account ID", discordId ?: "N/A")
                        }
                    }

                    // Read from a CompositionLocal provided higher in the tree. When it is false,
                    // the whole patronage section below is left out.
                    val isInTestGroup = LocalIsInTestGroup.current
                    if (isInTestGroup) {
                        HorizontalDivider(thickness = 1.dp, color = Color(0x11FFFFFF))

                        // A null status (not yet loaded, no token, or failed fetch) and a null
                        // isPatron both count as not a supporter.
                        val isPatreonSupporter = patreonStatus?.isPatron == true

                        val uriHandler = LocalUriHandler.current
                        // Keyed on uriHandler, so both buttons get the same lambda instance across
                        // recompositions for as long as the handler is unchanged.
                        val openPatreon = remember(uriHandler) {
                            {
                                val patreonUrl = "https://www.patreon.example/creator-page?utm_medium=unknown&utm_source=join_link&utm_campaign=creatorshare_creator&utm_content=copyLink"
                                uriHandler.openUri(patreonUrl)
                            }
                        }
                        
                        // Billing & Subscriptions Section
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFF162A45), RoundedCornerShape(12.dp))
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text(
                                        text = "Community Patronage & Support",
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    val statusText = if (isPatreonSupporter) {
                                        // A non-blank tier name is wrapped as a suffix. For
                                        // example, tierName "Gold" gives "Active Supporter via
                                        // Patreon (Gold)". A null or blank name gives no suffix.
                                        val tier = patreonStatus?.tierName?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                                        "Active Supporter via Patreon$tier"
                                    } else {
                                        "Free Sim Racer (All Features Unlocked)"
                                    }
                                    Text(
                                        text = statusText,
                                        color = if (isPatreonSupporter) Color(0xFF10B981) else Color(0xFF38BDF8),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                                // Remembered on the scope and the callback, so a new
                                // onRefreshProStatus from the parent rebuilds the click handler.
                                val onRefresh = remember(coroutineScope, onRefreshProStatus) {
                                    {
                                        // launch returns a Job. The trailing Unit makes the lambda
                                        // a () -> Unit so it fits IconButton's onClick.
                                        coroutineScope.launch {
                                            // The parent's refresh callback fires first, before
                                            // the spinner is set and before this screen's own
                                            // fetch.
                                            onRefreshProStatus()
                                            isLoadingBilling = true
                                            try {
                                                val token = readSessionToken()
                                                // Without a token nothing is fetched and
                                                // patreonStatus keeps its old value. The spinner
                                                // only flashes on and off.
                                                if (token != null) {
                                                    val refreshedStatus = PatreonApiClient.fetchPatreonProfile(token)
                                                    patreonStatus = refreshedStatus
                                                    // The level is "SUCCESS" only when the refreshed
                                                    // isPatron is true. Otherwise it is "INFO", and a
                                                    // null status is logged as "null".
                                                    postDiagnosticLog("Refreshed Community Patronage status: ${refreshedStatus?.isPatron}", if (refreshedStatus?.isPatron == true) "SUCCESS" else "INFO")
                                                }
                                            } catch (e: Exception) {
                                                postDiagnosticLog("Failed to refresh community patronage status: ${e.message}", "ERROR")
                                            } finally {
                                                // Runs on both success and exception, so the spinner
                                                // is always cleared when the coroutine ends.
                                                isLoadingBilling = false
                                            }
                                        }
                                        Unit
                                    }
                                }
                                IconButton(
                                    onClick = onRefresh,
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    if (isLoadingBilling) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = Color(0xFF38BDF8),
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Text(text = "🔄", fontSize = 14.sp)
                                    }
                                }
                            }

                            // Both branches open the same page through openPatreon. Only
                            // non-supporters also get the outlined button that calls
                            // onNavigateToPatreon.
                            if (isPatreonSupporter) {
                                Button(
                                    onClick = openPatreon,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFFE85B46)
                                    )
                                ) {
                                    Text("Manage Subscription on Patreon", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            } else {
                                Button(
                                    onClick = openPatreon,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFFE85B46)
                                    )
                                ) {
                                    // The backslash keeps "$5" from being read as a string
                                    // template.
                                    Text("Support Us on Patreon (\$5)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                                OutlinedButton(
                                    onClick = onNavigateToPatreon,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = Color(0xFFF97316)
                                    ),
                                    border = BorderStroke(1.dp, Color(0xFFF97316).copy(alpha = 0.6f))
                                ) {
                                    Text("Connect / Verify Patreon Status", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one details line, with the label in grey on the left and the value in white bold on the
 * right. SpaceBetween pushes the two Texts to opposite edges of the full width.
 */
@Composable
fun ProfileDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color.LightGray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
