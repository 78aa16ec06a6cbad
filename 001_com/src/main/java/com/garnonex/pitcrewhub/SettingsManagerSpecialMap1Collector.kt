package com.garnonex.pitcrewhub

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow of the Discord Voice Channel ID */
val Context.discordVoiceChannelIdFlow: Flow<String?>
        get() =
                dataStore.data.map { preferences ->
                    preferences[SettingsManager.DISCORD_VOICE_CHANNEL_ID_KEY]
                }
