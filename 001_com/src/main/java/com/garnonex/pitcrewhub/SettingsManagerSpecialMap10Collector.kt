package com.garnonex.pitcrewhub

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow of the last known Discord Voice Channel Name */
val Context.discordVoiceLastChannelNameFlow: Flow<String?>
        get() =
                dataStore.data.map { preferences ->
                    preferences[SettingsManager.DISCORD_VOICE_LAST_CHANNEL_NAME_KEY]
                }
