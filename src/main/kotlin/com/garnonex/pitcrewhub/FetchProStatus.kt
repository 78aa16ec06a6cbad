package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient

import kotlinx.coroutines.delay

suspend fun fetchProStatus(
    currentUsername: MutableState<String?>,
    isServerTester: MutableState<Boolean>,
    globalIsCheckingProStatus: MutableState<Boolean>,
    globalIsProUser: MutableState<Boolean>
) {
    val token = readSessionToken()

    val uname = readSavedUsername()
    currentUsername.value = uname

    if (uname != null && TestGroupManager.isTesterOrDeveloper(uname)) {
        isServerTester.value = true
    }

    if (token == null) {
        globalIsProUser.value = true
        globalIsCheckingProStatus.value = false
        return
    }

    globalIsCheckingProStatus.value = true

    // Up to three attempts, waiting a second after each one that doesn't find a patron
    for (i in 1..3) {
        try {
            val profile = PatreonApiClient.fetchPatreonProfile(token)

            if (profile.isPatron) {
                if (profile.tierName.contains("Tester", ignoreCase = true)) {
                    isServerTester.value = true
                }
                break
            }
        } catch (e: Exception) {
            // Ignored; the next attempt follows after the delay
        }

        delay(1000)
    }

    globalIsProUser.value = true

    globalIsCheckingProStatus.value = false
}
