package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState

class PickLogoAction(
    private val editLeagueUploadedLogo: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val base64: String? = com.garnonex.pitcrewhub.pickImageFileBase64()
        // A null result leaves the current uploaded logo unchanged.
        if (base64 != null) {
            editLeagueUploadedLogo.value = base64
        }
    }
}
