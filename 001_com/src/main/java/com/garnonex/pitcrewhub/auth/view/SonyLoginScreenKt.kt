/*
 * Draws a fixed-width login card that lets the user pick, import or sign in as a driver, and
 * passes every choice back to the caller through callbacks; it never authenticates anything
 * itself. Which tabs appear depends on whether any saved driver profiles exist, and the active tab
 * index is mapped to one of four panels: a saved-driver list, an import-by-profile-URL form, a
 * session-cookie form and a JSON-payload form. The two credential forms share one input text
 * state, one inline error line and one submit button. The caller drives the loading spinners and
 * error text, and a new error clears the input and may move the user to another tab.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garnonex.pitcrewhub.data.PlayerProfileEntity

/**
 * Stateless towards the caller: isLoading, errorMessage, savedDrivers and activeDriverId come in
 * as parameters and each user action leaves through a callback. The default for
 * driverTokenValidity is an empty map remembered locally, so when the caller supplies no map, no
 * saved driver is ever shown as having an expired session.
 */
@Composable
fun SonyLoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    savedDrivers: List<PlayerProfileEntity>,
    activeDriverId: String?,
    onSelectDriver: (String) -> Unit,
    onLoadCurrentSecrets: () -> String?,
    onJsessionIdEntered: (String) -> Unit,
    onRawCredentialsEntered: (String, String, String) -> Unit,
    onAddByUrl: (String) -> Unit,
    onDeleteDriver: (String) -> Unit,
    driverTokenValidity: SnapshotStateMap<String, Boolean> = remember { mutableStateMapOf() }
) {
    // Read once per composition so the button handlers can open the sign-in pages in the
    // platform's external browser.
    val uriHandler = LocalUriHandler.current
    // Holds the text for both the cookie and the JSON forms, so text typed in one form is still
    // there after switching to the other.
    val inputText = remember { mutableStateOf("") }
    // A local, clearable copy of the caller's error, keyed on errorMessage so it is rebuilt only
    // when the caller's value changes. Typing clears the local copy. If the caller later sends the
    // same message again, no new state is built and the message stays hidden.
    val errorMsg = remember(errorMessage) { mutableStateOf(errorMessage) }
    // The tab list changes length with savedDrivers, so the same index means different panels. For
    // example, with saved drivers index 2 is the cookie form, and without them index 0 is the
    // cookie form. The checks on activeTab further down rely on exactly this order.
    val tabs = if (savedDrivers.isNotEmpty()) listOf("Saved Drivers", "Add by Profile URL", "Browser Cookie (JSESSIONID)", "Manual JSON Payload") else listOf("Browser Cookie (JSESSIONID)", "Manual JSON Payload")
    // Plain remember with no key, so the selected index survives recomposition even when the tab
    // list grows or shrinks underneath it.
    val activeTab = remember { mutableStateOf(0) }

    // Reset input field text and tab whenever errorMessage updates
    LaunchedEffect(errorMessage) {
        // A null error means the caller cleared it, so the effect does nothing and leaves the
        // input and the tab as they are.
        if (errorMessage != null) {
            inputText.value = ""
            // Reads savedDrivers as it stood when the effect started. The effect reruns only on a
            // new errorMessage, not when the list changes.
            val hasSaved = savedDrivers.isNotEmpty()
            // With saved drivers, an error while the list tab is showing moves the user to the
            // import-by-URL form (index 1). On the other tabs, the user stays where they are.
            if (hasSaved && activeTab.value == 0) {
                activeTab.value = 1 // Switch to "Add by Profile URL" tab automatically on profile read error
            } else if (!hasSaved && activeTab.value != 0) {
                // Without saved drivers, index 0 is the cookie form, so any error brings the user
                // back to it from the JSON form.
                activeTab.value = 0 // Keep on "Login Input" automatically if login failed
            }
        }
    }

    // The card has a fixed width of 540dp rather than filling its parent, so the hosting window
    // has to be at least that wide to show it without clipping.
    Card(
        modifier = Modifier
            .width(540.dp)
            .padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Tabs
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF101726), RoundedCornerShape(8.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tab gets weight 1f, so the row is split equally. With four tabs each gets a
                // quarter of the width, and with two each gets half. Clicking a tab stores only
                // its index.
                tabs.forEachIndexed { index, title ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(
                                if (activeTab.value == index) Color(0xFF2E6FF2) else Color.Transparent,
                                RoundedCornerShape(6.dp)
                            )
                            .clickable { activeTab.value = index }
                            .pointerHoverIcon(PointerIcon.Hand),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            title,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Each flag maps the current index to a panel using the two tab layouts from the tabs
            // list. At most one flag can be true for a given index and list state.
            val showSavedDrivers = savedDrivers.isNotEmpty() && activeTab.value == 0
            val showAddByUrl = savedDrivers.isNotEmpty() && activeTab.value == 1
            val showCookieForm = (savedDrivers.isNotEmpty() && activeTab.value == 2) || (savedDrivers.isEmpty() && activeTab.value == 0)
            val showJsonForm = (savedDrivers.isNotEmpty() && activeTab.value == 3) || (savedDrivers.isEmpty() && activeTab.value == 1)

            if (showSavedDrivers) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A driver with no entry in the validity map counts as valid, so only an
                    // explicit false raises the expired-session banner.
                    val hasInvalidSession = savedDrivers.any { !(driverTokenValidity[it.userId] ?: true) }
                    if (hasInvalidSession) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF451A03).copy(alpha = 0.85f)),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFF59E0B))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .clickable { activeTab.value = 2 },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text("⚠️", fontSize = 18.sp)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("One or more saved driver sessions have expired.", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    Text("Switch to 'Login Input' tab to sign in again and restore access.", color = Color.White, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    Text("Saved Driver Profiles:", color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying items by userId lets each row keep its identity when drivers are
                        // added or deleted. LazyColumn requires these keys to be unique, so two
                        // profiles with the same userId would fail here.
                        items(savedDrivers, key = { it.userId }) { profile ->
                            val isActive = profile.userId == activeDriverId
                            // Clicking anywhere on the card selects that driver through
                            // onSelectDriver, while the Delete and Refresh Login buttons inside it
                            // handle their own clicks. The active driver is marked with a green
                            // border and a darker green background.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .clickable { onSelectDriver(profile.userId) },
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isActive) Color(0xFF1F3B2C) else Color(0xFF1F1F1B)
                                ),
                                border = if (isActive) androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF8BC34A)) else null
                            ) {
                                // Uses the same rule as the banner: only an explicit false in the
                                // map counts as expired, and a missing entry does not.
                                val hasSessionError = driverTokenValidity[profile.userId] == false
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // A blank avatar URL falls back to a drawn placeholder, so the
                                    // image loader is never asked to load an empty model. The 36dp
                                    // box with an 18dp corner radius, plus the clip, makes the
                                    // loaded image a circle.
                                    if (profile.avatarUrl.isNotBlank()) {
                                        Box(
                                            modifier = Modifier
                                                .size(36.dp)
                                                .background(Color.Transparent, RoundedCornerShape(18.dp))
                                                .border(1.dp, Color(0xFF415E72), RoundedCornerShape(18.dp))
                                                .clip(RoundedCornerShape(18.dp))
                                        ) {
                                            AsyncImage(
                                                model = profile.avatarUrl,
                                                contentDescription = "Avatar",
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    } else {
                                        Box(
                                            modifier = Modifier
                                                .size(36.dp)
                                                .background(Color(0xFF2A2A26), RoundedCornerShape(18.dp)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("👤", fontSize = 16.sp)
                                        }
                                    }
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(2.dp)
                                    ) {
                                        Text(
                                            profile.userName,
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        // The online ID is shown only when it is non-blank and
                                        // differs from one fixed placeholder value. In either of
                                        // those two cases the user name is shown instead.
                                        Text(
                                            "Lvl ${profile.driverLevel} (Rank ${profile.driverRank}) | PSN: ${if (profile.onlineId.isBlank() || profile.onlineId == "SonyAuth_User") profile.userName else profile.onlineId}",
                                            color = Color(0xFFB4BEBA),
                                            fontSize = 12.sp
                                        )
                                        if (hasSessionError) {
                                            Text(
                                                "Session expired (login again to refresh region data)",
                                                color = Color(0xFFFFB3BB),
                                                fontSize = 12.sp
                                            )
                                        }
                                    }
                                    if (hasSessionError) {
                                        // Sends the user to the cookie form (index 2 in the
                                        // saved-driver layout) so they can sign in again. It does
                                        // not call any callback.
                                        Button(
                                            onClick = {
                                                activeTab.value = 2
                                            },
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF415E72)),
                                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                        ) {
                                            Text("Refresh Login", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                    // Deletion is handed straight to the caller, with no
                                    // confirmation step inside this card.
                                    Button(
                                        onClick = { onDeleteDriver(profile.userId) },
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7A1924)),
                                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                                    ) {
                                        Text("Delete", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (showAddByUrl) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Add Driver by Gran Turismo 7 Profile URL / ID:", color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                    Text(
                        "Uses your active authentication session credentials to query and import another driver's profile:",
                        color = Color(0xFF9EAFC9),
                        fontSize = 13.sp
                    )
                    // Remembered inside the conditional block, so leaving this tab drops the state
                    // and the field is empty again on return. It is separate from inputText, so an
                    // error effect does not clear it.
                    val urlInput = remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = urlInput.value,
                        onValueChange = { urlInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Profile URL or ID") },
                        placeholder = { Text("Paste a profile URL or user ID") },
                        leadingIcon = { Text("🔗") },
                        trailingIcon = {
                            if (urlInput.value.isNotEmpty()) {
                                IconButton(onClick = { urlInput.value = "" }) {
                                    Text("✕", color = Color.LightGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color(0xFF101726),
                            unfocusedContainerColor = Color(0xFF101726),
                            focusedBorderColor = Color(0xFF2E6FF2),
                            unfocusedBorderColor = Color(0xFF2F3F5C),
                            unfocusedLabelColor = Color(0xFF9EAFC9),
                            focusedLabelColor = Color(0xFF2E6FF2)
                        )
                    )
                    // The raw field text is passed as typed, without trimming. The button is
                    // disabled while the field is blank or while the caller reports loading, which
                    // also blocks repeated submits.
                    Button(
                        onClick = { onAddByUrl(urlInput.value) },
                        enabled = urlInput.value.isNotBlank() && !isLoading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2E6FF2),
                            contentColor = Color.White
                        )
                    ) {
                        // The spinner replaces the label while isLoading is true. The same flag
                        // controls the credential submit button below.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Fetch & Save Profile", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            if (showCookieForm) {
                Text("Browser Cookie Instructions (Recommended - Autorefreshes):", color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                Text("1. Click the button below to sign in on the official Gran Turismo website using your browser.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)
                // Opens the game's website in the system browser so the user can sign in there
                // before copying the cookie value. Nothing comes back into the app from this step.
                Button(
                    onClick = { uriHandler.openUri("https://www.gran-turismo.com/") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E6FF2))
                ) {
                    Text("Open Gran Turismo Website")
                }
                Text("2. Open developer tools in your browser (press F12 or right-click -> Inspect). Go to the 'Application' or 'Storage' tab, find the 'Cookies' section for 'gran-turismo.com', and locate the cookie named 'JSESSIONID'.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)
                Text("3. Copy the value of the 'JSESSIONID' cookie and paste it into the input box below.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)

                // Any edit clears the local inline error straight away. The clear button empties
                // the text but leaves any error message visible.
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = {
                        inputText.value = it
                        errorMsg.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    placeholder = { Text("Paste the JSESSIONID value here") },
                    trailingIcon = {
                        if (inputText.value.isNotEmpty()) {
                            IconButton(onClick = { inputText.value = "" }) {
                                Text("✕", color = Color.LightGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF101726),
                        unfocusedContainerColor = Color(0xFF101726),
                        focusedBorderColor = Color(0xFF2E6FF2),
                        unfocusedBorderColor = Color(0xFF2F3F5C)
                    )
                )
            }

            // Shown at index 3 when saved drivers exist, or at index 1 when they do not. It writes
            // into the same inputText as the cookie form.
            if (showJsonForm) {
                Text("JSON Payload Instructions (Expires after 1 hour):", color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                Text("1. Click the button below to sign in on the official Gran Turismo website using your browser.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)
                Button(
                    onClick = { uriHandler.openUri("https://www.gran-turismo.com/") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E6FF2))
                ) {
                    Text("Open Gran Turismo Website")
                }
                Text("2. After signing in, click the second button to fetch your authorization JSON payload.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)
                // Opens a token page in the browser. The user then copies that page's whole
                // response into the text area below, and only that pasted text reaches the app.
                Button(
                    onClick = { uriHandler.openUri("https://www.gran-turismo.com/us/gt7/info/api/token/") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E6FF2))
                ) {
                    Text("Fetch Authorization JSON Payload")
                }
                Text("3. Copy the entire JSON response page contents and paste it into the text area below.", color = Color(0xFFC3D1E6), style = MaterialTheme.typography.bodyMedium)

                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = {
                        inputText.value = it
                        errorMsg.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp),
                    placeholder = { Text("Paste the JSON payload here") },
                    trailingIcon = {
                        if (inputText.value.isNotEmpty()) {
                            IconButton(onClick = { inputText.value = "" }) {
                                Text("✕", color = Color.LightGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF101726),
                        unfocusedContainerColor = Color(0xFF101726),
                        focusedBorderColor = Color(0xFF2E6FF2),
                        unfocusedBorderColor = Color(0xFF2F3F5C)
                    )
                )
            }

            // The error line and the submit button are shared by both credential forms, so they
            // render only while one of those forms is visible.
            if (showCookieForm || showJsonForm) {
                // Inline Error Display
                errorMsg.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                }

                Spacer(modifier = Modifier.height(4.dp))

                // The handler decides which callback to call from showCookieForm as captured in
                // this composition. That flag and showJsonForm are never both true, so the else
                // branch always means the JSON form.
                Button(
                    onClick = {
                        errorMsg.value = null
                        if (showCookieForm) {
                            onJsessionIdEntered(inputText.value)
                        } else {
                            // Takes the leftmost run of exactly 32 hex characters from the pasted
                            // text. For example, a 40-character hex run gives its first 32
                            // characters, and text with no such run gives an empty string. The
                            // full pasted text is passed along unchanged in either case.
                            val regex = Regex("([a-fA-F0-9]{32})")
                            val match = regex.find(inputText.value)
                            val jti = match?.value ?: ""
                            onRawCredentialsEntered(inputText.value, "", jti)
                        }
                    },
                    enabled = inputText.value.isNotBlank() && !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50),
                        disabledContainerColor = Color(0xFF2B4435)
                    )
                ) {
                    // Shows a spinner while the caller reports loading. Clearing the error and
                    // calling the callback happen at click time, before the caller switches
                    // isLoading on.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Validate & Connect Session", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
