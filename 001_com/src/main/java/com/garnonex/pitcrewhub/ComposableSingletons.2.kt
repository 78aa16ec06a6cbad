package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

// State accessor and mutator helpers used by the app's composable lambdas,
// covering saved laps, comparison, telemetry, Sony sign-in, drivers, Discord voice and Pro status.
internal object `ComposableSingletons$AppKt` {

    // ── Saved laps / comparison ────────────────────────────────
    internal fun setStartSavedLapsInShareMode(startSavedLapsInShareMode: MutableState<Boolean>, value: Boolean) { startSavedLapsInShareMode.value = value }

    private fun getComparisonFriendId(comparisonFriendId: MutableState<String>): String { return comparisonFriendId.value }
    /**
     * Assigning .value notifies every composable that read this state, so calling this during
     * composition triggers another recomposition.
     */
    private fun setComparisonFriendId(comparisonFriendId: MutableState<String>, value: String) { comparisonFriendId.value = value }

    // ── Telemetry, Sony sign-in and drivers ────────────────────
    private fun getPlaystationIp(playstationIp: State<String>): String { return playstationIp.value }
    /**
     * This takes a read-only State, so this object can only read the status and has no setter for
     * it. Reading .value during composition makes the calling composable recompose when the status
     * changes.
     */
    private fun getStatus(status: State<TelemetryStatus>): TelemetryStatus { return status.value }
    private fun getHasAutoNavigated(hasAutoNavigated: MutableState<Boolean>): Boolean { return hasAutoNavigated.value }
    private fun setHasAutoNavigated(hasAutoNavigated: MutableState<Boolean>, value: Boolean) { hasAutoNavigated.value = value }
    private fun getIsSonyAuthenticating(isSonyAuthenticating: MutableState<Boolean>): Boolean { return isSonyAuthenticating.value }
    private fun setIsSonyAuthenticating(isSonyAuthenticating: MutableState<Boolean>, value: Boolean) { isSonyAuthenticating.value = value }
    private fun getSonyAuthError(sonyAuthError: MutableState<String>): String { return sonyAuthError.value }
    private fun setSonyAuthError(sonyAuthError: MutableState<String>, value: String) { sonyAuthError.value = value }
    private fun getSavedDrivers(savedDrivers: MutableState<List<PlayerProfileEntity>>): List<PlayerProfileEntity> { return savedDrivers.value }
    /**
     * The state holds one list reference. Readers are notified when that reference is replaced
     * through this setter.
     */
    internal fun setSavedDrivers(savedDrivers: MutableState<List<PlayerProfileEntity>>, value: List<PlayerProfileEntity>) { savedDrivers.value = value }
    private fun getActiveDriverId(activeDriverId: MutableState<String>): String { return activeDriverId.value }
    internal fun setActiveDriverId(activeDriverId: MutableState<String>, value: String) { activeDriverId.value = value }
    // ── Discord voice ──────────────────────────────────────────
    private fun getDiscordVoiceChannelId(discordVoiceChannelId: State<String>): String { return discordVoiceChannelId.value }
    private fun getDiscordVoiceAutoReconnect(discordVoiceAutoReconnect: State<Boolean>): Boolean { return discordVoiceAutoReconnect.value }
    /**
     * The last guild and channel values come in as read-only State, so they are only exposed as
     * getters. The caller that owns the underlying holder must write them.
     */
    internal fun getDiscordVoiceLastGuildId(discordVoiceLastGuildId: State<String>): String { return discordVoiceLastGuildId.value }
    internal fun getDiscordVoiceLastGuildName(discordVoiceLastGuildName: State<String>): String { return discordVoiceLastGuildName.value }
    internal fun getDiscordVoiceLastChannelId(discordVoiceLastChannelId: State<String>): String { return discordVoiceLastChannelId.value }
    internal fun getDiscordVoiceLastChannelName(discordVoiceLastChannelName: State<String>): String { return discordVoiceLastChannelName.value }
    private fun getShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog: MutableState<Boolean>): Boolean { return showDiscordVoiceReconnectDialog.value }
    /**
     * This setter and the matching getter are separate, so a caller can clear the flag from a
     * dialog callback without holding the MutableState itself.
     */
    internal fun setShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog: MutableState<Boolean>, value: Boolean) { showDiscordVoiceReconnectDialog.value = value }
    private fun getIsReconnectingVoice(isReconnectingVoice: MutableState<Boolean>): Boolean { return isReconnectingVoice.value }
    internal fun setIsReconnectingVoice(isReconnectingVoice: MutableState<Boolean>, value: Boolean) { isReconnectingVoice.value = value }
    private fun getHasPromptedVoiceReconnect(hasPromptedVoiceReconnect: MutableState<Boolean>): Boolean { return hasPromptedVoiceReconnect.value }
    private fun setHasPromptedVoiceReconnect(hasPromptedVoiceReconnect: MutableState<Boolean>, value: Boolean) { hasPromptedVoiceReconnect.value = value }
    // ── Pro status / dialog ────────────────────────────────────
    private fun getGlobalIsProUser(globalIsProUser: MutableState<Boolean>): Boolean { return globalIsProUser.value }
    /**
     * Unlike its getter, this setter is internal, so code elsewhere in the module can update the
     * status but only this object reads it.
     */
    internal fun setGlobalIsProUser(globalIsProUser: MutableState<Boolean>, value: Boolean) { globalIsProUser.value = value }
    private fun getGlobalIsCheckingProStatus(globalIsCheckingProStatus: MutableState<Boolean>): Boolean { return globalIsCheckingProStatus.value }
    internal fun setGlobalIsCheckingProStatus(globalIsCheckingProStatus: MutableState<Boolean>, value: Boolean) { globalIsCheckingProStatus.value = value }
    private fun getShowGlobalProRequiredDialog(showGlobalProRequiredDialog: MutableState<Boolean>): Boolean { return showGlobalProRequiredDialog.value }
    private fun setShowGlobalProRequiredDialog(showGlobalProRequiredDialog: MutableState<Boolean>, value: Boolean) { showGlobalProRequiredDialog.value = value }

}
