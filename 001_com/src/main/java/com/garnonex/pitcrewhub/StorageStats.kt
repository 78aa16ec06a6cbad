/*
 * Holds the app's storage use and the device's free and total space in bytes, plus a storage path.
 */
package com.garnonex.pitcrewhub

data class StorageStats(
    val appUsageBytes: Long,
    val deviceFreeBytes: Long,
    val deviceTotalBytes: Long,
    val storagePath: String
)
