package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * True while a Discord session token is stored; a guest has none.
 */
val hasDiscordSessionFlow: Flow<Boolean> = dataStore.data.map { it[SESSION_TOKEN_KEY] != null }

fun isDiscordLoggedInSync(): Boolean = runBlocking { hasDiscordSessionFlow.first() }
