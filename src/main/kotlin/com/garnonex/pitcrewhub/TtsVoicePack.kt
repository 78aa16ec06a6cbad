/*
 * Describes one downloadable voice: its display text, the URLs of its three files, the local names
 * for those files, and the subdirectory they are stored in.
 */
package com.garnonex.pitcrewhub

data class TtsVoicePack(
    val id: String,
    val name: String,
    val description: String,
    val modelUrl: String,
    val lexiconUrl: String,
    val tokensUrl: String,
    val modelFileName: String,
    val lexiconFileName: String,
    val tokensFileName: String,
    val subDir: String
)
