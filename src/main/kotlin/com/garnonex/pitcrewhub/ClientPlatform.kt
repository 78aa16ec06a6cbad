package com.garnonex.pitcrewhub

/**
 * Represents the platform the client is running on, with its display name and download key.
 */
enum class ClientPlatform(val displayName: String, val downloadKey: String) {
    MACOS("macOS", "macOS"),
    WINDOWS("Windows", "windows"),
    LINUX("Linux", "linux"),
    ANDROID("Android", "android"),
    IOS("iOS", "ios"),
    /**
     * UNKNOWN shows the generic name Desktop but uses the macOS download key.
     */
    UNKNOWN("Desktop", "macOS");
}
