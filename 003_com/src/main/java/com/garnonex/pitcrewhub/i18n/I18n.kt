package com.garnonex.pitcrewhub.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * It emits no UI and only returns the text that I18n holds for the key.
 */
@Composable
@ReadOnlyComposable
fun stringRes(key: StringKey): String {
    return I18n.string(key)
}
