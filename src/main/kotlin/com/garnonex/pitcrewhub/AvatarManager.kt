/*
 * Keeps one Compose-observed avatar bitmap: loadAvatar fills it by downloading the saved URL and
 * decoding the bytes on Dispatchers.Default, and clear empties it so the next unforced load
 * downloads again.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import co.touchlab.kermit.Logger
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** The signed-in user's avatar, fetched once from the saved avatar URL and shared by every screen. */
object AvatarManager {
    private val bitmapState = mutableStateOf<ImageBitmap?>(null)
    val avatarBitmap: State<ImageBitmap?> get() = bitmapState

    suspend fun loadAvatar(force: Boolean = false) {
        // Returns early while a bitmap is held unless force is true; a missing or blank URL, a
        // non-2xx status or any exception leaves the current bitmap unchanged.
        if (bitmapState.value != null && !force) return
        val url = readSavedAvatarUrl()?.takeIf { it.isNotBlank() } ?: return
        try {
            val response = getHttpClient().get(url)
            if (!response.status.isSuccess()) return
            val bytes = response.readRawBytes()
            bitmapState.value = withContext(Dispatchers.Default) { Image.makeFromEncoded(bytes).toComposeImageBitmap() }
        } catch (e: Exception) {
            Logger.withTag("AvatarManager").e(e) { "Avatar load failed" }
        }
    }

    fun clear() {
        bitmapState.value = null
    }
}
