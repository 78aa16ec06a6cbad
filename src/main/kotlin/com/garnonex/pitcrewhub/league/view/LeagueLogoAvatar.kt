/*
 * Shows a league logo as a circular avatar, loading it from a base64 data URI or an HTTP(S) URL.
 * Decoded bitmaps go into a file-level map keyed by the full URL string, so later calls with the
 * same URL start with the bitmap already set. The LaunchedEffect writes the bitmap and loading
 * state, and the Box reads them to choose between the image, a spinner, initials, or the
 * EmojiEvents icon.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.getHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import org.jetbrains.compose.resources.decodeToImageBitmap

// Global simple cache for decoded league logo bitmaps
private val logoBitmapCache = mutableMapOf<String, ImageBitmap>()

/**
 * The size parameter sets the circle's size, and the spinner, initials and icon are all scaled
 * from it.
 */
@Composable
fun LeagueLogoAvatar(
    logoUrl: String?,
    leagueName: String,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier
) {
    // Keying remember on logoUrl resets both states when the URL changes. Seeding from the cache
    // lets a cached URL draw at once, with no loading frame.
    var bitmap by remember(logoUrl) { mutableStateOf(logoUrl?.let { logoBitmapCache[it] }) }
    var isLoading by remember(logoUrl) { mutableStateOf(false) }

    LaunchedEffect(logoUrl) {
        if (logoUrl.isNullOrBlank()) {
            bitmap = null
            isLoading = false
            return@LaunchedEffect
        }
        // A cache hit from the seeded state means there is nothing left to load.
        if (bitmap != null) return@LaunchedEffect

        isLoading = true
        try {
            if (logoUrl.startsWith("data:")) {
                val base64Index = logoUrl.indexOf("base64,")
                if (base64Index != -1) {
                    // The 7 is the length of "base64,", so "data:image/png;base64,AAAA" yields
                    // "AAAA". Without that marker nothing is decoded, and the fallback shows once
                    // loading ends.
                    val base64Str = logoUrl.substring(base64Index + 7)
                    val bytes = Base64.decode(base64Str)
                    val decoded = bytes.decodeToImageBitmap()
                    logoBitmapCache[logoUrl] = decoded
                    bitmap = decoded
                }
            } else if (logoUrl.startsWith("http://") || logoUrl.startsWith("https://")) {
                // A non-success status leaves the bitmap null and logs nothing. URLs with any
                // other scheme skip both branches.
                val response: HttpResponse = getHttpClient().get(logoUrl)
                if (response.status.isSuccess()) {
                    val bytes = response.body<ByteArray>()
                    val decoded = bytes.decodeToImageBitmap()
                    logoBitmapCache[logoUrl] = decoded
                    bitmap = decoded
                }
            }
        } catch (e: Exception) {
            // Fetch or decode failures are only printed. Because the URL is not cached, a later
            // composition with it tries again.
            println("Error decoding league logo avatar ($logoUrl): ${e.message}")
            bitmap = null
        } finally {
            // Runs on every path, so the spinner never stays after a failure.
            isLoading = false
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF0B1329))
            .border(1.5.dp, Color(0xFFF59E0B).copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A local copy lets the null check smart-cast, which the delegated state property cannot
        // do.
        val currentBitmap = bitmap
        // Display priority is bitmap, then spinner while loading, then initials, then the icon.
        if (currentBitmap != null) {
            Image(
                bitmap = currentBitmap,
                contentDescription = "$leagueName Logo",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(size * 0.45f),
                color = Color(0xFFF59E0B),
                strokeWidth = 2.dp
            )
        } else {
            // Initials fallback when no logo is available
            if (leagueName.isNotBlank()) {
                // Takes the first two characters, not word initials: "  premier league" gives
                // "PR", and a one-character name gives one letter.
                val initials = leagueName.trim().take(2).uppercase()
                // The font size is 35% of the avatar size, so the default 48dp gives about 16.8sp.
                Text(
                    text = initials,
                    color = Color(0xFFF59E0B),
                    fontSize = (size.value * 0.35f).sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Icon(
                    imageVector = Icons.Default.EmojiEvents,
                    contentDescription = "League",
                    modifier = Modifier.size(size * 0.5f),
                    tint = Color(0xFFF59E0B)
                )
            }
        }
    }
}
