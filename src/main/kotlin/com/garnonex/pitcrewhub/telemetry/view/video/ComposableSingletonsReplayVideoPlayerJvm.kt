/*
 * Holds ready-made composable content lambdas for a video replay view: one full-size loading panel
 * and four button bodies. Each is stored once as a top-level field, so the same lambda instance is
 * reused on every use. The ColumnScope or RowScope receiver means each can only be passed where a
 * Column-scoped or Row-scoped content slot is expected. None holds state or takes parameters, so
 * all of their text and colours are fixed.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills its parent, insets by 24dp and centres a 36dp spinner above two text lines, with 12dp
 * between items.
 */
@kotlin.jvm.JvmField
internal val loadingVideoEngineContent: @Composable ColumnScope.() -> Unit = { Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color(0xFF38BDF8), strokeWidth = 3.dp); Text(text = "Loading VLC Video Engine...", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text(text = "Initializing hardware decoder & audio output", color = Color.LightGray, fontSize = 12.sp) } } }

/**
 * The 12dp icon carries its own content description, so the longer "Open in External Player" name
 * is announced even though the visible label is only "External".
 */
@kotlin.jvm.JvmField
internal val externalPlayerButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in External Player", modifier = Modifier.size(12.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "External", fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }

/**
 * The icon's description is null because the text beside it already names the action; both are
 * white to match.
 */
@kotlin.jvm.JvmField
internal val setLapStartButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Set as Lap Start", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * Text only, so it fits a row slot that holds no icon.
 */
@kotlin.jvm.JvmField
internal val openInSystemPlayerButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Open in System Player", color = Color(0xFF38BDF8), fontSize = 12.sp) }

/**
 * Same text-only shape as the system-player label, but in white.
 */
@kotlin.jvm.JvmField
internal val downloadVlcButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Download VLC (Free)", color = Color.White, fontSize = 12.sp) }
