package com.garnonex.pitcrewhub.discord

/**
 * Exception thrown when the Discord token is expired
 */
class DiscordTokenExpiredException(message: String) : Exception(message)
