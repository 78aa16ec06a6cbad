/*
 * Holds the key of the one active tooltip as Compose state, so readers recompose when it changes.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object ActiveTooltipRegistry {
    var activeKey: Any? by mutableStateOf(null)
}
