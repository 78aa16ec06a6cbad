/*
 * Stores the flag as given under the pure-black cards key in editable DataStore preferences, with
 * no check.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPureBlackCardsBackground(enabled: Boolean) {
    this[SettingsManager.PURE_BLACK_CARDS_BACKGROUND_KEY] = enabled
}
