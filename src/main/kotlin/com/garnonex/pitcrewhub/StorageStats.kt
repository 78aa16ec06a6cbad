/*
 * Holds app usage, device free and total sizes in bytes, plus a path.
 */
package com.garnonex.pitcrewhub

data class StorageStats(
    val appUsageBytes: Long,
    val deviceFreeBytes: Long,
    val deviceTotalBytes: Long,
    val storagePath: String
)
