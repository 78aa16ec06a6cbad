/*
 * Runs three sign-in and add-driver flows, each in a coroutine launched on the caller's scope.
 * Every flow sets the busy flag, clears the last error, and then calls an auth or driver service.
 * On success it calls the reload callback and switches the screen to GtStats; on failure it stores
 * an error message. All three flows write to the same three MutableState holders, so a UI
 * observing them sees whichever flow ran last.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that start coroutines for Sony sign-in, JSESSIONID sign-in and adding a driver by URL or ID.
internal class ComposableSingletons {
    object AppKt {

        private fun setSonyAuthenticating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        private fun setSonyAuthError(state: MutableState<String?>, value: String?) { state.value = value }
        private fun setCurrentScreen(state: MutableState<AppScreen>, value: AppScreen) { state.value = value }

        /**
         * Stores the raw credentials first and then checks them with a stats fetch, so the fetch
         * runs after the save.
         */
        internal fun signInWithSonyToken(
            scope: CoroutineScope,
            sonyAuthService: SonyAuthService,
            driverService: DriverManagementService,
            reloadDroutines: () -> Unit,
            isSonyAuthenticating: MutableState<Boolean>,
            sonyAuthError: MutableState<String?>,
            currentScreen: MutableState<AppScreen>,
            userId: String,
            token: String,
            expiry: Long,
        ) {
            scope.launch {
                setSonyAuthenticating(isSonyAuthenticating, true)
                setSonyAuthError(sonyAuthError, null)
                sonyAuthService.saveRawCredentials(userId, token, expiry)

                // The check asks for stats for the current year and month. A null result counts as
                // bad credentials.
                val (year, month) = getCurrentYearMonth()
                val testStats = sonyAuthService.fetchDriverStats(year, month, userId)
                if (testStats == null) {
                    // clearSession is called before the error is shown, so credentials that failed
                    // the check are not kept.
                    sonyAuthService.clearSession()
                    setSonyAuthError(sonyAuthError, "Failed to load player stats with these credentials. Please check if your access_token is valid and active.")
                } else {
                    // The driver is saved and made active before reloadDroutines is called, so the
                    // reload runs after both steps.
                    driverService.addDriverToSaved(userId)
                    driverService.setActiveDriverId(userId)
                    reloadDroutines()
                    setCurrentScreen(currentScreen, AppScreen.GtStats)
                }
                // The busy flag is cleared after either branch, so it stays true for the whole
                // save, check and reload.
                setSonyAuthenticating(isSonyAuthenticating, false)
            }
        }

        /**
         * Leaves all checking and saving to addDriverByCredentials and reads only its Result.
         */
        internal fun signInWithJsessionId(
            scope: CoroutineScope,
            driverService: DriverManagementService,
            reloadDroutines: () -> Unit,
            isSonyAuthenticating: MutableState<Boolean>,
            sonyAuthError: MutableState<String?>,
            currentScreen: MutableState<AppScreen>,
            jsessionId: String,
        ) {
            scope.launch {
                setSonyAuthenticating(isSonyAuthenticating, true)
                setSonyAuthError(sonyAuthError, null)
                val result = driverService.addDriverByCredentials(jsessionId)
                if (result.isSuccess) {
                    reloadDroutines()
                    setCurrentScreen(currentScreen, AppScreen.GtStats)
                } else {
                    // If the failure has no message, for example an exception built without one,
                    // the fixed JSESSIONID text is used instead.
                    val msg = result.exceptionOrNull()?.message ?: "Failed to authenticate with JSESSIONID."
                    setSonyAuthError(sonyAuthError, msg)
                }
                setSonyAuthenticating(isSonyAuthenticating, false)
            }
        }

        /**
         * Works like the JSESSIONID flow, but hands the raw text to addDriverByUrlOrId, which
         * parses it.
         */
        internal fun addDriverByUrlOrId(
            scope: CoroutineScope,
            driverService: DriverManagementService,
            reloadDroutines: () -> Unit,
            isSonyAuthenticating: MutableState<Boolean>,
            sonyAuthError: MutableState<String?>,
            currentScreen: MutableState<AppScreen>,
            urlOrId: String,
        ) {
            scope.launch {
                setSonyAuthenticating(isSonyAuthenticating, true)
                setSonyAuthError(sonyAuthError, null)
                val result = driverService.addDriverByUrlOrId(urlOrId)
                if (result.isSuccess) {
                    reloadDroutines()
                    setCurrentScreen(currentScreen, AppScreen.GtStats)
                } else {
                    // This is the fallback text for a failed Result whose exception message is
                    // null.
                    val msg = result.exceptionOrNull()?.message ?: "Failed to add driver by URL."
                    setSonyAuthError(sonyAuthError, msg)
                }
                setSonyAuthenticating(isSonyAuthenticating, false)
            }
        }

    }
}
