/*
 * Stores a picked image file as base64 in the upload state; a null pick keeps the previous value.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.pickImageFileBase64

internal suspend fun pickNewLeagueLogo(
    newLeagueUploadedLogo: MutableState<String?>
) {
    val base64 = pickImageFileBase64()
    if (base64 != null) newLeagueUploadedLogo.value = base64
}
