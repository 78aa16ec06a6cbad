/*
 * Renders a scrollable login screen with two modes chosen by showCookieForm: a cookie form that
 * takes a pasted session id, and a default form that offers either a profile URL entry or a
 * credential JSON payload. The typed credential text and the current error message are held in
 * remembered state at screen level. The same inputText backs both the cookie field and the
 * credential field, so text carries over when the mode flips. Nothing is sent anywhere from here:
 * buttons hand the entered or parsed values to the caller's callbacks, and the loading flags the
 * caller passes back disable buttons and show spinners. Credential JSON is parsed in place, and
 * only a complete set of three fields reaches onRawCredentialsEntered; any failure becomes a
 * message under the credential field.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * onRawCredentialsEntered receives user id, access token and expiry as a Long, and
 * onJsessionIdEntered receives the trimmed cookie text. onAddByUrlClicked receives the URL text as
 * typed; left null, the URL button does nothing when clicked. isUrlLoading affects only the URL
 * button, while isLoading disables the cookie submit button, the credential field and the
 * credential submit button.
 */
@Composable
@Preview
fun SonyLoginScreen(
    onRawCredentialsEntered: (String, String, Long) -> Unit,
    onJsessionIdEntered: (String) -> Unit,
    onAddByUrlClicked: ((String) -> Unit)? = null,
    showCookieForm: Boolean = false,
    isUrlLoading: Boolean = false,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Held above the LazyColumn, so it outlives individual items and the showCookieForm switch;
    // both the cookie field and the credential field read and write it.
    val inputText = remember { mutableStateOf("") }
    // Null means no message; any edit in a field bound to inputText resets it. Where a message is
    // shown depends only on whether its text contains "URL".
    val errorMsg = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title appears only in the default mode; the cookie form starts directly with the
        // stepper.
        if (!showCookieForm) {
            item {
                Text(
                    text = "PitCrewHub Credential Fetcher",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Visual Journey Stepper
        item {
            JourneyStepper(
                currentStep = when {
                    // Only two values are produced here: 2 while the cookie form is shown, 1
                    // otherwise.
                    showCookieForm -> 2
                    else -> 1
                }
            )
        }

        if (showCookieForm) {
            item {
                InfoCard(
                    icon = "🔍",
                    title = "Step-by-Step Guide",
                    steps = listOf(
                        "Log into gt7.gg in another tab.",
                        "Press \uD83D\uDD22 F12 to open Developer Tools.",
                        "Go to the Storage/Application tab.",
                        "Under Cookies, select https://www.gt7.gg.",
                        "Copy the value next to 'JSESSIONID'."
                    ),
                    linkLabel = "Open gt7.gg ↗",
                    linkUrl = "https://www.gt7.gg"
                )
            }

            item {
                // Besides storing the text, each edit clears errorMsg so a stale message
                // disappears as soon as the user types.
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it; errorMsg.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 1,
                    label = { Text("Paste JSESSIONID here", color = Color(0xFF64748B)) },
                    placeholder = { Text("BF571907E44...") },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedTextColor = Color.White,
                        focusedTextColor = Color.White,
                        unfocusedBorderColor = Color(0xFF334155),
                        focusedBorderColor = PcrRed,
                        unfocusedContainerColor = Color(0xFF1E293B),
                        focusedContainerColor = Color(0xFF1E293B)
                    ),
                    trailingIcon = {
                        val clipboardManager = LocalClipboardManager.current
                        IconButton(
                            onClick = remember(clipboardManager) {
                                {
                                    // Only a non-blank clipboard text replaces the field
                                    val clipboardText = clipboardManager.getText()?.text
                                    // A null or blank clipboard leaves the field untouched;
                                    // otherwise the whole current value is replaced rather than
                                    // the text being inserted at the cursor.
                                    if (!clipboardText.isNullOrBlank()) {
                                        inputText.value = clipboardText
                                    }
                                }
                            },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                        ) {
                            Text("📋")
                        }
                    }
                )
            }
            item {
                // Disabled while loading or while the field is blank. Before the call the text is
                // trimmed, so "  ABC123\n" arrives as "ABC123".
                Button(
                    onClick = { onJsessionIdEntered(inputText.value.trim()) },
                    enabled = !isLoading && inputText.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = PcrRed),
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Submit JSESSIONID", color = Color.White)
                }
            }
        } else {
            // Profile URL Option
            item {
                // Remembered inside this item rather than at screen level, so its value is dropped
                // whenever the item leaves composition, for example when showCookieForm flips. It
                // is separate from inputText.
                val urlInput = remember { mutableStateOf("") }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "OPTION 1: ADD BY PROFILE URL",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF94A3B8),
                        letterSpacing = 1.5f.sp
                    )

                    OutlinedTextField(
                        value = urlInput.value,
                        onValueChange = { urlInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Profile URL", color = Color(0xFF64748B)) },
                        placeholder = { Text("https://www.gt7.gg/race/leaderboard/...") },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedTextColor = Color.White,
                            focusedTextColor = Color.White,
                            unfocusedBorderColor = Color(0xFF334155),
                            focusedBorderColor = PcrRed,
                            unfocusedContainerColor = Color(0xFF1E293B),
                            focusedContainerColor = Color(0xFF1E293B)
                        ),
                        trailingIcon = {
                            val clipboardManager = LocalClipboardManager.current
                            IconButton(
                                onClick = remember(clipboardManager) {
                                    {
                                        val clipboardText = clipboardManager.getText()?.text
                                        if (!clipboardText.isNullOrBlank()) {
                                            urlInput.value = clipboardText
                                        }
                                    }
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("📋")
                            }
                        }
                    )

                    // The check is case-sensitive. Together with the check under the credential
                    // field, each non-null message shows under exactly one of the two fields.
                    if (errorMsg.value?.contains("URL") == true) {
                        Text(
                            text = errorMsg.value!!,
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // The URL goes out as typed, with no trimming. The button is enabled only for
                    // non-blank text while isUrlLoading is false, so the spinner state below
                    // always coincides with a disabled button.
                    Button(
                        onClick = { onAddByUrlClicked?.invoke(urlInput.value) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerHoverIcon(PointerIcon.Hand),
                        colors = ButtonDefaults.buttonColors(containerColor = PcrRed),
                        enabled = !isUrlLoading && urlInput.value.isNotBlank(),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // While loading, a small spinner and an 8 dp gap come before the label
                        // inside the same button row.
                        if (isUrlLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Add Driver by Profile URL", fontWeight = FontWeight.Bold)
                    }
                }
            }

            item {
                FastInfoTooltip(
                    forceVisible = true,
                    info = "You can add multiple driver profiles. Each driver gets a dedicated player slot for independent data scanning.",
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // OR Separator
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both dividers take weight(1f), so they split the width the label leaves over
                    // equally and the label sits centred between them.
                    HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF334155))
                    Text(
                        text = "OR CONNECT SONY ACCOUNT",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF64748B),
                    )
                    HorizontalDivider(modifier = Modifier.weight(1f), color = Color(0xFF334155))
                }
            }

            // Sony Login Option
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "OPTION 2: SONY LOGIN",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF94A3B8),
                        letterSpacing = 1.5f.sp
                    )
                    // Shares inputText with the cookie field, and it is disabled while isLoading
                    // so the text cannot change during a submission.
                    OutlinedTextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it; errorMsg.value = null },
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = !isLoading,
                        label = { Text("Credential JSON / URL", color = Color(0xFF64748B)) },
                        placeholder = { Text("{\"user_id\": \"3477...\", \"access_token\": \"9d66...\"}") },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedTextColor = Color.White,
                            focusedTextColor = Color.White,
                            unfocusedBorderColor = Color(0xFF334155),
                            focusedBorderColor = PcrRed,
                            unfocusedContainerColor = Color(0xFF1E293B),
                            focusedContainerColor = Color(0xFF1E293B)
                        ),
                        minLines = 1,
                        trailingIcon = {
                            val clipboardManager = LocalClipboardManager.current
                            IconButton(
                                onClick = remember(clipboardManager) {
                                    {
                                        val clipboardText = clipboardManager.getText()?.text
                                        if (!clipboardText.isNullOrBlank()) {
                                            inputText.value = clipboardText
                                        }
                                    }
                                },
                                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Text("📋")
                            }
                        }
                    )

                    // Shows any message whose text lacks "URL", such as the JSON errors set by the
                    // button below.
                    if (errorMsg.value != null && errorMsg.value?.contains("URL") == false) {
                        Text(
                            text = errorMsg.value!!,
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Unlike the URL button, this stays enabled for blank input; all validation
                    // happens in onClick. Blank input fails the brace check and gets the payload
                    // message.
                    Button(
                        onClick = {
                            val cleaned = inputText.value.trim()
                            if (showCookieForm) {
                                if (cleaned.isNotBlank()) {
                                    onJsessionIdEntered(cleaned)
                                } else {
                                    errorMsg.value = "Please enter your JSESSIONID cookie value."
                                }
                            } else if (cleaned.startsWith("{") && cleaned.endsWith("}")) {
                                // Expects a payload with user_id, access_token and access_token_expire
                                try {
                                    // The brace test only gates the parse; text like "{oops}"
                                    // passes it and then throws here, landing in the catch with
                                    // the parser's message.
                                    val parsed = Json.parseToJsonElement(cleaned).jsonObject
                                    // Each key must be present, or an Exception naming it is
                                    // thrown. For example, a payload without user_id yields
                                    // "Invalid JSON structure: Missing user_id". A nested object
                                    // or array as the value makes jsonPrimitive throw instead.
                                    // content gives the text without quotes, so a numeric 3477
                                    // becomes "3477".
                                    val userId = parsed["user_id"]?.jsonPrimitive?.content
                                        ?: throw Exception("Missing user_id")
                                    val token = parsed["access_token"]?.jsonPrimitive?.content
                                        ?: throw Exception("Missing access_token")
                                    // long converts content to a number, so both 1700000000 and
                                    // "1700000000" give 1700000000, while a value like "soon"
                                    // throws and is reported through the catch.
                                    val expiry = parsed["access_token_expire"]?.jsonPrimitive?.long
                                        ?: throw Exception("Missing access_token_expire")
                                    // Example: {"user_id": "42", "access_token": "abc",
                                    // "access_token_expire": 1700} results in
                                    // onRawCredentialsEntered("42", "abc", 1700); errorMsg is not
                                    // touched on success.
                                    onRawCredentialsEntered(userId, token, expiry)
                                } catch (e: Exception) {
                                    // Every failure inside the try, whether a missing key or
                                    // parser or conversion errors, ends up here. A null exception
                                    // message is printed as "null" after the prefix.
                                    errorMsg.value = "Invalid JSON structure: ${e.message}"
                                }
                            } else {
                                // Reached for any trimmed text that does not both start with "{"
                                // and end with "}", including blank input and pasted URLs.
                                errorMsg.value = "Please enter a valid JSON token payload."
                            }
                        },
                        enabled = !isLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = PcrRed),
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Submit Credentials", color = Color.White)
                    }
                }
            }

            item {
                // Passed with forceVisible set to true, like the tooltip under the URL option, so
                // the reset warning sits directly below the credential button.
                FastInfoTooltip(
                    forceVisible = true,
                    info = "Sony login resets all players and returns you to a single-driver setup.",
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
