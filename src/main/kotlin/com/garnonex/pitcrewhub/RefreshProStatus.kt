/*
 * Shows billing as loading, fetches the Patreon status using the stored session token, then clears
 * loading and calls back.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus

suspend fun refreshProStatus(
    isLoadingBilling: MutableState<Boolean>,
    patreonStatus: MutableState<PatreonStatus>,
    onRefreshProStatus: () -> Unit
) {
    isLoadingBilling.value = true
    
    // Read the stored session token
    val token = readSessionToken()

    try {
        // A thrown exception keeps the old status, but loading is still cleared and the callback
        // still runs.
        val status = PatreonApiClient.fetchPatreonProfile(token)
        patreonStatus.value = status
    } catch (e: Exception) {
        // Errors are ignored
    }
    isLoadingBilling.value = false
    onRefreshProStatus()
}
