/*
 * Shows a responsive sign-in screen over a full-screen background, offering a Discord login flow
 * and a guest option. Sizes for the logo, spacing, buttons and text are all computed from the
 * container's measured width and height. Tapping the Discord button starts a coroutine that
 * creates a state value, stores it, opens the Discord URL built from it and then awaits
 * pollAuthStatus with that same state. A result carrying a session token is saved and ends in
 * onSignInSuccessful. A missing result or token shows an error and brings the buttons back.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.bkground_blurred
import fendedex.composeapp.generated.resources.Discord_Symbol_Blurple
import fendedex.composeapp.generated.resources.gt_league_hub_logo

@Composable
fun AuthScreen(onSignInSuccessful: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    // While true, the spinner replaces both buttons, so a second login cannot start during a
    // pending attempt.
    var isAuthenticating by remember { mutableStateOf(false) }
    var errorMessage     by remember { mutableStateOf<String?>(null) }
    val focusReclaimer   = LocalFocusReclaimer.current


    // BoxWithConstraints provides the actual container dimensions
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Now we have access to maxWidth and maxHeight of the container
        val isLandscape = maxWidth > maxHeight
        // Landscape with height 500dp gives a 200dp logo; portrait at 700dp wide is capped at
        // 200dp; portrait at 360dp wide gives 144dp.
        val logoSize = if (isLandscape) maxHeight * 0.4f
            else if (maxWidth > 600.dp) 200.dp else maxWidth * 0.4f

        // Spacing and button height are derived from the available height
        val vSpacerSize = if (maxHeight > 800.dp) 32.dp else maxHeight * 0.04f
        // Below 800dp the button is 8% of the height but never under 40dp: a height of 400dp gives
        // 32dp, which is raised to 40dp.
        val buttonHeight = if (maxHeight > 800.dp) 48.dp else (maxHeight * 0.08f).coerceAtLeast(40.dp)
        // For example, a width of 360dp gives 0.9, while 240dp gives 0.6, which is clamped up to
        // 0.7; the same factor also scales the button text and icon.
        val titleScale = if (maxWidth > 600.dp) 1f else (maxWidth.value / 400f).coerceIn(0.7f, 1f)

        // Declared first inside the box, so it is drawn beneath the column that follows.
        Image(
            painter = painterResource(Res.drawable.bkground_blurred),
            contentDescription = "Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier
                // Accounts for System Bars (status bar/nav bar) and any physical cutouts/notches
                .safeContentPadding()
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Welcome, let's go race!",
                color = Color.White,
                // Text size scales with the available width
                fontSize = (32 * titleScale).sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(vSpacerSize))

            // Adaptive Logo
            Image(
                painter = painterResource(Res.drawable.gt_league_hub_logo),
                contentDescription = "Pit Crew Hub Logo",
                modifier = Modifier.size(logoSize)
            )

            Spacer(Modifier.height(vSpacerSize))

            if (isAuthenticating) {
                CircularProgressIndicator(color = Color.White)

                Spacer(Modifier.height(16.dp))

                Text(
                    "Waiting for Discord authentication...",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Read during composition because CompositionLocal values cannot be read inside
                // the non-composable onClick lambda.
                val uriHandler = LocalUriHandler.current

                Button(
                    onClick = {
                        coroutineScope.launch {
                            // Set before the first suspending call so the next recomposition swaps
                            // the buttons for the spinner.
                            isAuthenticating = true
                            // Clears the message from any earlier failed attempt.
                            errorMessage     = null

                            // The same state value is stored, embedded in the authorization URL
                            // and passed to pollAuthStatus, so all three steps refer to one
                            // attempt.
                            val state = generateSecureOAuthState()

                            // Stored before the browser is opened, so it is already saved by the
                            // time the flow started by that URL can reach the app.
                            saveState(state)

                            uriHandler.openUri(discordAuthUrl(state))

                            val result = pollAuthStatus(state)
                            when {
                                // Covers both a null result and a result without a token, and
                                // leaves the user on this screen with the login button available
                                // again.
                                result?.sessionToken == null -> {
                                    errorMessage     = "Authentication failed or timed out. Please try again."
                                    isAuthenticating = false
                                }
                                else -> {
                                    // The first branch has already handled a null result or token,
                                    // so this non-null assertion cannot fail here.
                                    val token       = result.sessionToken!!
                                    // Missing fields fall back to "User" and an empty avatar,
                                    // while globalName and discordId are passed on as they are,
                                    // possibly null.
                                    val displayN    = result.username   ?: "User"
                                    val avatar      = result.avatarUrl  ?: ""
                                    val global      = result.globalName
                                    val discordId   = result.discordId

                                    saveSession(token, displayN, avatar, global, discordId)

                                    // Runs only when a focus reclaimer has been provided through
                                    // LocalFocusReclaimer.
                                    focusReclaimer?.invoke()
                                    onSignInSuccessful()
                                    // Reset after the success callback, so the flag is cleared
                                    // even if this screen stays in composition.
                                    isAuthenticating = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .height(buttonHeight) // Use responsive height calculated above
                        .pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.Discord_Symbol_Blurple),
                        contentDescription = "Discord Logo",
                        modifier = Modifier.size((24 * titleScale).dp)
                    )

                    Spacer(Modifier.width(8.dp))

                    Text("Login with Discord", fontSize = (16 * titleScale).sp)
                }

                Spacer(Modifier.height(vSpacerSize / 2))

                // Guest button — saves a guest session and continues
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // The guest path skips isAuthenticating and any error handling and
                            // continues as soon as the guest session is saved.
                            saveGuestSession("Guest")

                            onSignInSuccessful()
                        }
                    },
                    modifier = Modifier
                        .height(buttonHeight)
                        .pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Text("Continue as Guest", fontSize = (16 * titleScale).sp)
                }
            }

            // Placed below both the spinner and the button branch, so the message remains visible
            // after the buttons return.
            errorMessage?.let { msg ->
                Spacer(Modifier.height(vSpacerSize / 2))
                Text(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
