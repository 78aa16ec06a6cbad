package com.garnonex.pitcrewhub

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Omitted tint and keywords fall back to these defaults.
 */
data class SettingsSectionItem(
    val id: String,
    val title: String,
    val headerTitle: String,
    val description: String,
    val icon: ImageVector,
    val iconTint: Color = Color(0xFF38BDF8),
    val keywords: List<String> = emptyList()
)
