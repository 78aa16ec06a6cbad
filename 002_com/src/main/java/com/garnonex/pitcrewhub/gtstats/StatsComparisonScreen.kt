package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Screen title
private val compareStatsTitle: @Composable () -> Unit = {
    Text("Compare Stats", color = Color.White)
}

// Back navigation icon
private val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// Home navigation icon
private val goToHomeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Home,
        contentDescription = "Go to Home",
        tint = Color.White
    )
}

// Share icon
private val shareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share",
        tint = Color(0xFFA855F7)
    )
}

// Screen title
private val compareStatsTitleSecond: @Composable () -> Unit = {
    Text("Compare Stats", color = Color.White)
}

// Back navigation icon
private val backIconSecond: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// Home navigation icon
private val goToHomeIconSecond: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Home,
        contentDescription = "Go to Home",
        tint = Color.White
    )
}

// Share icon
private val shareIconSecond: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share",
        tint = Color(0xFFA855F7)
    )
}

// Button content for Go Back button
private val goBackButtonText: @Composable RowScope.() -> Unit = {
    Text("Go Back", color = Color.White)
}

// Button content for Retry button
private val retryButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry", color = Color.White)
}
