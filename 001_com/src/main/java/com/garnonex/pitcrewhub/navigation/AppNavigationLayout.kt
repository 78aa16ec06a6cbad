/*
 * Wraps screen content in a modal navigation drawer whose layout depends on the available width,
 * height and device type. The content lambda receives a callback that opens the drawer, while
 * choosing a tab or logging out in the drawer first closes it and then forwards to onNavigate or
 * onLogout. Swipe gestures are off on the Auth and CheckingSession screens.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.AppScreen
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlinx.coroutines.launch

@Composable
fun AppNavigationLayout(
    currentScreen: AppScreen,
    onNavigate: (AppScreen) -> Unit,
    onLogout: () -> Unit,
    telemetryStatus: TelemetryStatus? = TelemetryStatus.Disconnected,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    content: @Composable (onOpenDrawer: () -> Unit) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on scope and drawerState, so content gets the same lambda across recompositions until
    // either changes; open() and close() suspend, hence the launch.
    val openDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.open() } } }
    val closeDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.close() } } }

    // Supplies the maxWidth and maxHeight read below, which are re-read when the constraints
    // change, such as on rotation.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val isTablet = isTabletDevice()
        // With the 600dp threshold, a 599dp-wide non-tablet counts as mobile, but a 600dp one does
        // not.
        val isMobile = maxWidth < 600.dp && !isTablet
        // On phones, the compact drawer layout is used unless the screen is both
        // wider than 412dp and taller than 915dp.
        val isSmallMobile = isMobilePlatform() && !isTablet && (maxWidth <= 412.dp || maxHeight <= 915.dp)

        ModalNavigationDrawer(
            drawerContent = {
                AppDrawerContent(
                    currentScreen = currentScreen,
                    onTabSelected = { tab ->
                        closeDrawer()
                        onNavigate(tab)
                    },
                    onLogout = {
                        closeDrawer()
                        onLogout()
                    },
                    telemetryStatus = telemetryStatus,
                    isMobile = isMobile,
                    isSmallMobile = isSmallMobile
                )
            },
            drawerState = drawerState,
            gesturesEnabled = currentScreen != AppScreen.Auth && currentScreen != AppScreen.CheckingSession
        ) {
            // Opening the drawer through drawerState still works when gesturesEnabled is false, so
            // screens can offer their own open button.
            content(openDrawer)
        }
    }
}
