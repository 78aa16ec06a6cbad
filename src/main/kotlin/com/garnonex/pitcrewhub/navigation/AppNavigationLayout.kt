/*
 * Wraps the app's screens in a modal navigation drawer whose layout adapts to window size and
 * platform. The caller's content gets a lambda that opens the drawer, and each drawer action
 * closes the drawer before forwarding to its callback. A caller can pass its own drawer state to
 * drive the drawer from outside; otherwise a closed one is remembered here. Swipe gestures are off
 * on the auth and session-check screens.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.AppScreen
import com.garnonex.pitcrewhub.exitApp
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlinx.coroutines.launch

@Composable
fun AppNavigationLayout(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onLogout: () -> Unit,
    onExit: () -> Unit = { exitApp() },
    onTriggerPatreon: (() -> Unit)? = null,
    onTriggerBroadcast: (() -> Unit)? = null,
    onTriggerShareLap: (() -> Unit)? = null,
    telemetryStatus: TelemetryStatus = TelemetryStatus.Disconnected,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    content: @Composable (openDrawer: () -> Unit) -> Unit
) {
    // Drawer open and close are suspend calls, so they are launched in a scope tied to this
    // composition rather than called directly from click handlers.
    val scope = rememberCoroutineScope()
    val openDrawer: () -> Unit = {
        scope.launch {
            drawerState.open()
        }
    }
    
    // The close is launched, not awaited, so the forwarded callback runs at once while the drawer
    // animates shut.
    val closeDrawer: () -> Unit = {
        scope.launch {
            drawerState.close()
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val isTabletDev = isTabletDevice()
        val isAndroidOrIOS = isMobilePlatform()
        // A 500 dp wide window on a non-tablet counts as mobile, but a tablet never does, whatever
        // its width.
        val isMobile = maxWidth < 600.dp && !isTabletDev
        // Either dimension within its limit is enough: a 420 dp wide, 800 dp tall phone is small
        // because its height is at most 915 dp.
        val isSmallMobile = isAndroidOrIOS && !isTabletDev && (maxWidth <= 412.dp || maxHeight <= 915.dp)

        val isAuthScreen = currentScreen == AppScreen.Auth || currentScreen == AppScreen.CheckingSession
        val gesturesEnabled = !isAuthScreen

        // When an optional trigger is null, tapping its item only closes the drawer.
        ModalNavigationDrawer(
            drawerState = drawerState,
            modifier = Modifier.fillMaxSize(),
            drawerContent = {
                AppDrawerContent(
                    currentScreen = currentScreen,
                    onNavigate = { screen ->
                        closeDrawer()
                        onNavigate(screen)
                    },
                    onLogout = {
                        closeDrawer()
                        onLogout()
                    },
                    onExit = {
                        closeDrawer()
                        onExit()
                    },
                    onTriggerPatreon = {
                        closeDrawer()
                        onTriggerPatreon?.invoke()
                    },
                    onTriggerBroadcast = {
                        closeDrawer()
                        onTriggerBroadcast?.invoke()
                    },
                    onTriggerShareLap = {
                        closeDrawer()
                        onTriggerShareLap?.invoke()
                    },
                    telemetryStatus = telemetryStatus,
                    isMobile = isMobile,
                    isSmallMobile = isSmallMobile
                )
            },
            gesturesEnabled = gesturesEnabled
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Content gets the open lambda so it can open the drawer even where gestures are
                // disabled.
                content(openDrawer)
            }
        }
    }
}
