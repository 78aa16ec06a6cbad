/*
 * Stores the string returned by the image picker as the uploaded logo, which saveLeagueEdit
 * prefers over the web URL; a null result changes nothing.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.pickImageFileBase64

internal suspend fun pickLeagueLogo(
    editLeagueUploadedLogoState: MutableState<String?>,
) {
    pickImageFileBase64()?.let { editLeagueUploadedLogoState.value = it }
}
