/*
 * Renders the driver sign-in screen and its four tab bodies. SonyLoginScreen owns all the state:
 * one text buffer, an error message, the selected tab index, and a map from userId to the result
 * of SonyAuthService.isDriverSessionValid. The private tab composables receive that state, draw it
 * and forward clicks, and none of them calls the auth service. Submissions go up through the
 * caller's callbacks, and results come back only as new savedDrivers, isLoading or externalError
 * values. The accessor functions at the end read and write the same kind of MutableState holders
 * as plain, non-composable functions.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.getDefaultSonyAuthTab
import org.json.JSONObject

/**
 * Sign-in and driver roster screen. It collects credentials in one of several tab formats and
 * hands them to the callbacks. It holds only transient input, error text and per-driver validity
 * results itself.
 */
@Composable
fun SonyLoginScreen(
    sonyAuthService: SonyAuthService,
    savedDrivers: List<PlayerProfileEntity> = emptyList(),
    activeDriverId: String? = null,
    isLoading: Boolean = false,
    onRawCredentialsEntered: (npsso: String, accessToken: String, expiresAt: Long) -> Unit,
    onJsessionIdEntered: (rawUrlOrId: String) -> Unit,
    onAddByUrl: (url: String) -> Unit = {},
    onSelectDriver: (driver: PlayerProfileEntity) -> Unit = {},
    onDeleteDriver: (accountId: String) -> Unit = {},
    onBack: () -> Unit,
    externalError: String? = null,
    modifier: Modifier = Modifier,
    onNavigateToProfile: () -> Unit
) {
    // One buffer is shared by every input tab. The tab-switch effect below empties it, so text
    // typed in one format never reaches another tab's submit.
    val inputText = remember { mutableStateOf("") }
    // Null means no message is shown. A failed JSON parse or a new externalError sets it, and
    // every submit and every tab switch clears it.
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // Local dynamic validity checking for cached per-driver tokens
    val driverTokenValidity = remember { mutableStateMapOf<String, Boolean>() }

    // Re-verify token keys when the driver roster updates
    LaunchedEffect(savedDrivers) {
        // Checks run one driver after another inside this coroutine, and a new savedDrivers list
        // restarts the effect. Entries are written or overwritten but never removed, so a deleted
        // driver's result stays in the map.
        savedDrivers.forEach { profile ->
            driverTokenValidity[profile.userId] =
                sonyAuthService.isDriverSessionValid(profile.userId)
        }
    }

    // Saved Drivers and Add by URL/ID appear only while at least one driver is stored. With an
    // empty roster, just the two credential tabs show.
    val tabs = remember(savedDrivers) {
        // With drivers, index 0 to 3 is Saved Drivers, Add by URL/ID, Browser Cookie and JSON
        // Payload; without them, 0 is Browser Cookie and 1 is JSON Payload. The same index
        // therefore names different content in the two lists, which is why the body resolves it
        // through the list.
        if (savedDrivers.isNotEmpty()) {
            listOf(
                "Saved Drivers",
                "Add by URL/ID",
                "Browser Cookie",
                "JSON Payload"
            )
        } else {
            // Browser Cookie stays first here, and it is also the title the body falls back to
            // when an index is out of range.
            listOf(
                "Browser Cookie",
                "JSON Payload"
            )
        }
    }
    // Keyed on savedDrivers, so any roster change replaces this state and resets the selection. It
    // goes to the first tab when drivers exist, otherwise to getDefaultSonyAuthTab().
    val activeTab = remember(savedDrivers) {
        // getDefaultSonyAuthTab() is taken as an index into the two-entry list, so 0 opens the
        // cookie tab and 1 the JSON tab; any other value still shows the cookie tab's body through
        // the getOrElse fallback.
        mutableStateOf(if (savedDrivers.isNotEmpty()) 0 else getDefaultSonyAuthTab())
    }
    // Read once here so the clearing effect, the tab row and the body all see the same index in a
    // composition.
    val activeTabIndex = activeTab.value

    // Clear input text and error message when switching tabs
    LaunchedEffect(activeTabIndex) {
        // Runs on first composition as well, when the buffer is already empty. It keys on the
        // index value, not the state object, so a roster change that recreates activeTab with the
        // same index does not clear it. For example, an empty roster showing index 0 (Browser
        // Cookie) that gains its first driver lands on index 0 (Saved Drivers) with the old text
        // kept.
        inputText.value = ""
        // An externalError shown on the old tab is cleared too, and it stays hidden until
        // externalError changes to a different value.
        errorMsg.value = null
    }

    // Sync external validation errors
    LaunchedEffect(externalError) {
        // Only non-null values are copied. When the caller sets it back to null, the current
        // message stays until a submit or tab switch clears it.
        if (externalError != null) {
            errorMsg.value = externalError
        }
    }

    // Read here because CompositionLocals can only be read during composition, not inside the
    // click lambdas that open the page.
    val uriHandler = LocalUriHandler.current
    // Remembered so the scroll position survives recomposition. It is not keyed, so a roster
    // change keeps the scroll offset.
    val scrollState = rememberScrollState()

    // The Box stacks its children in order: the scrolling column, then the avatar and the back
    // button, which draw above it and stay put while it scrolls.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF121B2D)),
        contentAlignment = Alignment.TopStart
    ) {
        // The 72 dp vertical padding keeps the centered content clear of the back button and
        // avatar, which the Box draws on top of it at the top corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 72.dp)
                .align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The title follows the same roster test as the tab lists, so it changes together with
            // the available tabs.
            Text(
                text = if (savedDrivers.isNotEmpty()) "🏎️ Manage Drivers & Auth" else "Sony PlayStation Authentication",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                ),
                color = Color.White
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Gran Turismo 7 simulation features require your Sony profile credentials.",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = Color(0xFF9EAFC9),
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(32.dp))

            // The card holds the tab row and the body of the selected tab, and both read
            // activeTabIndex from this composition.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 500.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1D283F))
            ) {
                Column {
                    // Both tab lists have at least two entries, so the row shows for every list
                    // built above.
                    if (tabs.size > 1) {
                        SecondaryTabRow(
                            selectedTabIndex = activeTabIndex,
                            containerColor = Color.Transparent,
                            contentColor = Color.White
                        ) {
                            // A tap only writes activeTab. The recomposition it triggers restarts
                            // the clearing effect and swaps the body.
                            tabs.forEachIndexed { index, title ->
                                Tab(
                                    selected = activeTabIndex == index,
                                    onClick = { activeTab.value = index },
                                    text = {
                                        Text(
                                            title,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    },
                                    unselectedContentColor = Color.LightGray
                                )
                            }
                        }
                    }

                    Column(modifier = Modifier.padding(24.dp)) {
                        // The index is mapped back to a title, so each list's own order decides
                        // which content shows. An index outside the current list falls back to the
                        // cookie tab.
                        val resolvedTabName = tabs.getOrElse(activeTabIndex) { "Browser Cookie" }
                        // Matching is by title string, so a title renamed in a list above but not
                        // in its branch here would render an empty body for that tab, as this when
                        // has no else branch.
                        when (resolvedTabName) {
                            "Saved Drivers" -> {
                                // The Saved Drivers tab exists only in the four-tab list, where
                                // index 1 is Add by URL/ID, so a tap on an expired driver always
                                // lands on that form.
                                SavedDriversTabContent(
                                    savedDrivers = savedDrivers,
                                    activeDriverId = activeDriverId,
                                    isLoading = isLoading,
                                    onSelectDriver = onSelectDriver,
                                    onDeleteDriver = onDeleteDriver,
                                    driverTokenValidity = driverTokenValidity,
                                    onEmptyRosterClick = { activeTab.value = 1 }
                                )
                            }
                            "Add by URL/ID" -> {
                                // Each submit clears the shown error before handing the raw text
                                // to its callback. The URL and cookie tabs pass the text on
                                // unparsed, and only the JSON tab parses it here.
                                AddByUrlTabContent(
                                    inputText = inputText,
                                    isLoading = isLoading,
                                    errorMsg = errorMsg.value,
                                    onOpenWebSso = {
                                        uriHandler.openUri("https://my.account.sony.com/myaccount/security/")
                                    },
                                    onAdd = {
                                        errorMsg.value = null
                                        onAddByUrl(inputText.value)
                                    }
                                )
                            }
                            "Browser Cookie" -> {
                                // Nothing here checks the cookie text, so any error for it can
                                // only come back through externalError.
                                BrowserCookieTabContent(
                                    inputText = inputText,
                                    isLoading = isLoading,
                                    errorMsg = errorMsg.value,
                                    onOpenWebSso = {
                                        uriHandler.openUri("https://my.account.sony.com/myaccount/security/")
                                    },
                                    onAuthenticate = {
                                        errorMsg.value = null
                                        onJsessionIdEntered(inputText.value)
                                    }
                                )
                            }
                            "JSON Payload" -> {
                                // Of the four bodies, only this submit can put a message into
                                // errorMsg; the others only clear it. On success nothing is
                                // cleared, so the pasted JSON stays in the buffer until a tab
                                // switch.
                                JsonPayloadTabContent(
                                    inputText = inputText,
                                    isLoading = isLoading,
                                    errorMsg = errorMsg.value,
                                    onOpenWebSso = {
                                        uriHandler.openUri("https://my.account.sony.com/myaccount/security/")
                                    },
                                    onAuthenticate = {
                                        errorMsg.value = null
                                        try {
                                            // Throws JSONException when the text is not a JSON
                                            // object, which includes empty input.
                                            val json = JSONObject(inputText.value)

                                            // With a null fallback, optString returns null for a
                                            // missing key, so the elvis throws and the catch below
                                            // reports it. A present but empty string still passes.
                                            val npsso = json.optString(
                                                "npsso",
                                                null
                                            ) ?: throw IllegalArgumentException()
                                            // Read only after npsso succeeds, so when both keys
                                            // are missing the first throw ends the parse and this
                                            // line is not reached.
                                            val accessToken = json.optString(
                                                "access_token",
                                                null
                                            ) ?: throw IllegalArgumentException()
                                            // expires_at is read in epoch seconds, not
                                            // milliseconds. When it is absent or not numeric, it
                                            // defaults to one hour from now. For example,
                                            // 1,000,000,000,500 ms becomes 1,000,000,000 s plus
                                            // 3600, giving 1,000,003,600.
                                            val expiresAt = json.optLong(
                                                "expires_at",
                                                (System.currentTimeMillis() / 1000) + 3600L
                                            )

                                            // The call is inside the try, so an exception thrown
                                            // by the callback is caught as well and shown as the
                                            // invalid-JSON message.
                                            onRawCredentialsEntered(npsso, accessToken, expiresAt)
                                        } catch (e: Exception) {
                                            // Malformed text, a missing key and a failing callback
                                            // all give this one message, and the buffer is left as
                                            // typed so it can be corrected.
                                            errorMsg.value = "Invalid JSON. Ensure it has 'npsso' and 'access_token' keys."
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Navigation controls
        UserProfileAvatar(
            onAvatarClicked = onNavigateToProfile,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
        )


        // Drawn after the column, so it sits above scrolled content and stays reachable at the top
        // left.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .pointerHoverIcon(PointerIcon.Hand)
        ) {
            Text("← Back", color = Color.White)
        }
    }
}

/**
 * Lists stored drivers with avatar, name and level. Selecting and deleting both go through
 * callbacks, and this composable keeps no state of its own.
 */
@Composable
private fun SavedDriversTabContent(
    savedDrivers: List<PlayerProfileEntity>,
    activeDriverId: String?,
    isLoading: Boolean,
    onSelectDriver: (PlayerProfileEntity) -> Unit,
    onDeleteDriver: (String) -> Unit,
    driverTokenValidity: Map<String, Boolean>,
    onEmptyRosterClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Saved GT7 Drivers",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        if (savedDrivers.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No drivers saved. Sign in to auto-save your GT7 driver profile.",
                    color = Color(0xFFCBD5E1),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // A driver with no result yet counts as valid, since only an explicit false fails this
            // test. Until its check finishes, the card can be selected and shows no badge.
            savedDrivers.forEach { driver ->
                val isTokenValid = driverTokenValidity[driver.userId] != false

                // Taps are ignored while isLoading is set. The card is highlighted when its userId
                // equals activeDriverId.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable(enabled = !isLoading) {
                            // Tapping an expired driver does not select it. It switches to the Add
                            // by URL/ID tab instead so the driver can be signed in again.
                            if (isTokenValid) {
                                // The whole profile goes up on select, while delete passes only
                                // its userId.
                                onSelectDriver(driver)
                            } else {
                                onEmptyRosterClick()
                            }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = if (activeDriverId == driver.userId) Color(0xFF334155) else Color(0xFF0F172A)
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // SpaceBetween puts the avatar and name group at the start and the badge and
                    // delete button at the end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Profiles carry no avatar URL, so the circle background shows.
                            AsyncImage(
                                model = "",
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF1E293B))
                            )
                            Spacer(Modifier.width(12.dp))
                            Column {
                                // ifBlank also catches whitespace-only names. One line with an
                                // ellipsis keeps a long name from wrapping the card taller.
                                Text(
                                    driver.nickname.ifBlank { "Unknown Driver" },
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    "Level: ${driver.collectorLevel}",
                                    color = Color(0xFF94A3B8),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (!isTokenValid) {
                                // The outer padding spaces the badge from its neighbours and is
                                // not painted. The inner padding, applied after the background,
                                // sets the red area around the text.
                                Box(
                                    modifier = Modifier
                                        .padding(horizontal = 6.dp)
                                        .background(Color(0xFFB91C1C), RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 3.dp)
                                ) {
                                    Text(
                                        "Login Required",
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            // Remove the driver from the roster
                            IconButton(
                                onClick = {
                                    onDeleteDriver(driver.userId)
                                },
                                modifier = Modifier.size(28.dp).pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                // If the caller then passes a shorter savedDrivers, the validity
                                // checks rerun and activeTab resets, to index 0 while drivers
                                // remain or to the default tab once the roster is empty.
                                Icon(
                                    Icons.Default.Delete,
                                    contentDescription = "Delete",
                                    tint = Color(0xFF94A3B8),
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form for a profile URL or account id, bound to the shared buffer. The button is disabled and
 * shows a spinner while isLoading, and a non-null errorMsg both outlines the field in the error
 * colour and prints below it.
 */
@Composable
private fun AddByUrlTabContent(
    inputText: MutableState<String>,
    isLoading: Boolean,
    errorMsg: String?,
    onOpenWebSso: () -> Unit,
    onAdd: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Add Driver via Sony Profile URL or Account ID",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Help text only: nothing in this form checks the input against the formats it names.
        Text(
            "Paste a Sony PlayStation URL (e.g. playstation.com/en-us/@username) or a raw Master Account ID. Tuner will authenticate in a background WebView and automatically add the driver to your roster if it is linked to a Gran Turismo 7 profile.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp
        )

        Spacer(Modifier.height(16.dp))
        // Each keystroke writes straight into SonyLoginScreen's buffer. With singleLine off and
        // maxLines 3, a long URL wraps and scrolls inside three lines.
        OutlinedTextField(
            value = inputText.value,
            onValueChange = {
                inputText.value = it
            },
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Text),
            placeholder = { Text("Profile URL or ID") },
            singleLine = false,
            maxLines = 3,
            isError = errorMsg != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF3B82F6),
                unfocusedBorderColor = Color(0xFF475569),
                focusedContainerColor = Color(0xFF0F172A),
                unfocusedContainerColor = Color(0xFF0F172A),
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White
            )
        )

        // errorMsg arrives as a plain value, so this form can show the message but not clear it.
        // Only the parent's submit and tab-switch code clear it.
        if (errorMsg != null) {
            Text(
                errorMsg,
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        Spacer(Modifier.height(20.dp))
        // Disabled while isLoading, so a second submit cannot start while the caller is still
        // working. The spinner replaces the label in the same state.
        Button(
            onClick = onAdd,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Hand),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
            shape = RoundedCornerShape(8.dp)
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = Color.White
                )
            } else {
                Text("Fetch & Add Driver", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Form for a cookie value or a URL carrying it, plus a short guide whose link calls onOpenWebSso.
 * The field, error text and button follow the same rules as the add-by-URL form.
 */
@Composable
private fun BrowserCookieTabContent(
    inputText: MutableState<String>,
    isLoading: Boolean,
    errorMsg: String?,
    onOpenWebSso: () -> Unit,
    onAuthenticate: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Auto-Retrieve via Browser Session",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Log in to your official Sony Account first. Then, copy your web browser's NPSSO cookie UUID or direct URL containing the code parameter, and paste it below. Tuner will automatically resolve and save the driver profile.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp
        )

        Spacer(Modifier.height(16.dp))
        // Bound to the same buffer as the other forms. A tab switch empties it, so text typed in
        // another form does not stay here.
        OutlinedTextField(
            value = inputText.value,
            onValueChange = {
                inputText.value = it
            },
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Text),
            placeholder = { Text("UUID or URL") },
            singleLine = false,
            maxLines = 3,
            isError = errorMsg != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF3B82F6),
                unfocusedBorderColor = Color(0xFF475569),
                focusedContainerColor = Color(0xFF0F172A),
                unfocusedContainerColor = Color(0xFF0F172A),
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White
            )
        )

        if (errorMsg != null) {
            Text(
                errorMsg,
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        Spacer(Modifier.height(20.dp))
        // Same loading and disabled rule as the add-by-URL button; only the colour and label
        // differ.
        Button(
            onClick = onAuthenticate,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Hand),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
            shape = RoundedCornerShape(8.dp)
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = Color.White
                )
            } else {
                Text("Authenticate & Save Driver", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(12.dp))
        // The guide card is shown below the button whatever the loading or error state.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "Quick Setup Guide:",
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "1. Open your web browser and log into account.sony.com",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
                Text(
                    "2. Click the link below and copy the 'npsso' URL or ID.",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
                Text(
                    "3. Paste the result above and click Authenticate!",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
                // Zero content padding lines the link text up with the guide lines above, instead
                // of using the button's default inset.
                TextButton(
                    onClick = onOpenWebSso,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Text(
                        "Open Official Sony Security Hub ->",
                        color = Color(0xFF38BDF8),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Form for pasted JSON credentials. Parsing happens in SonyLoginScreen's onAuthenticate, so this
 * form only binds the buffer and reports the click.
 */
@Composable
private fun JsonPayloadTabContent(
    inputText: MutableState<String>,
    isLoading: Boolean,
    errorMsg: String?,
    onOpenWebSso: () -> Unit,
    onAuthenticate: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Inject Raw Credentials",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Paste your ready cookie tokens in JSON format. This allows sharing Sony sessions with desktop simulators or released into other release builds.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp
        )

        Spacer(Modifier.height(16.dp))
        // minLines 4 and maxLines 6 size the field for a small object. The placeholder is never
        // submitted, so an untouched field sends empty text and fails to parse.
        OutlinedTextField(
            value = inputText.value,
            onValueChange = {
                inputText.value = it
            },
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Text),
            placeholder = { Text("{\n  \"npsso\": \"abcd-1234-xyz\",\n  \"access_token\": \"...\"\n}") },
            singleLine = false,
            minLines = 4,
            maxLines = 6,
            isError = errorMsg != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF3B82F6),
                unfocusedBorderColor = Color(0xFF475569),
                focusedContainerColor = Color(0xFF0F172A),
                unfocusedContainerColor = Color(0xFF0F172A),
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White
            )
        )

        if (errorMsg != null) {
            Text(
                errorMsg,
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onAuthenticate,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()

                .pointerHoverIcon(PointerIcon.Hand),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
            shape = RoundedCornerShape(8.dp)
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = Color.White
                )
            } else {
                Text("Authenticate & Save Driver", fontWeight = FontWeight.Bold)
            }
        }
    }
}


// Accessors for the delegated state held by SonyLoginScreen.

private fun getInputText(inputText: MutableState<String>): String {
    // Returns the current value. During composition the read is recorded, so later writes
    // recompose the reader.
    return inputText.value
}

/**
 * The write goes through the snapshot system and recomposes every reader of this state, including
 * all the tab forms that share the buffer.
 */
private fun setInputText(inputText: MutableState<String>, value: String) {
    inputText.value = value
}

private fun getErrorMsg(errorMsg: MutableState<String>): String {
    return errorMsg.value
}

private fun setErrorMsg(errorMsg: MutableState<String>, value: String) {
    errorMsg.value = value
}

/**
 * The value is an index into whichever tab list is current, not a title. Resolve it through that
 * list as the body does.
 */
private fun getActiveTab(activeTab: MutableState<Int>): Int {
    return activeTab.value
}

/**
 * Internal, unlike the other accessors, so other code in the module can switch tabs; the write
 * recomposes anything reading it.
 */
internal fun setActiveTab(activeTab: MutableState<Int>, value: Int) {
    // No range check is made. In SonyLoginScreen an index past the current list shows the cookie
    // tab's body through getOrElse.
    activeTab.value = value
}
