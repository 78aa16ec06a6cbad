/*
 * Gives two forms of one step, a suspend function and a class with a suspend invoke; each asks
 * pickImageFileBase64 for an image and stores it as the uploaded logo.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.pickImageFileBase64

suspend fun pickLogoAction(
    editLeagueUploadedLogo: MutableState<String?>
) {
    pickImageFileBase64()?.let { editLeagueUploadedLogo.value = it }
}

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
