/*
 * Stores a picked image's Base64 text as the uploaded logo; a null pick leaves the previous value.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.pickImageFileBase64

suspend fun pickLeagueLogo(newLeagueUploadedLogo: MutableState<String?>) {
    val base64 = pickImageFileBase64()
    if (base64 != null) {
        newLeagueUploadedLogo.value = base64
    }
}
