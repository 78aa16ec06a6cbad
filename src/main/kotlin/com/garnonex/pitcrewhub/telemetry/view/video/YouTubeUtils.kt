package com.garnonex.pitcrewhub.telemetry.view.video

import java.io.File

/** Names a lap's linked video for the player's header: the streaming site for a link, else the file name. */
object YouTubeUtils {
    fun getVideoDisplayName(source: String): String = when {
        source.contains("youtube.com", ignoreCase = true) || source.contains("youtu.be", ignoreCase = true) -> "YouTube Video"
        source.contains("vimeo.com", ignoreCase = true) -> "Vimeo Video"
        else -> File(source).name.ifEmpty { source }
    }
}
