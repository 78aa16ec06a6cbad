package com.garnonex.pitcrewhub.telemetry.view.video

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent
import uk.co.caprica.vlcj.player.component.InputEvents
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Initializes and returns the VLC player component and its availability status.
 *
 * @return A Pair where:
 *   - first: Boolean indicating if VLC is available
 *   - second: CallbackMediaPlayerComponent instance, or null if initialization failed
 */
fun createReplayPlayerComponent(): Pair<Boolean, CallbackMediaPlayerComponent?> {
    // Without a usable VLC engine, no native objects are created and callers get (false, null).
    if (!VlcEngine.isAvailable()) {
        return Pair(false, null)
    }

    return try {
        // Create custom video surface for callback mode with 1280x720 max resolution
        // Callback mode gives us complete and explicit control over video rendering pixels
        val customVideoSurfaceComponent = OptimizedVideoSurfacePanel()

        // Create a render callback adapter to handle video frame display
        // Callback mode provides explicit control over pixel rendering and timing
        val renderCallback = object : RenderCallbackAdapter() {
            // The frame is written into the array given to setBuffer, so only a repaint is needed.
            // Repaint just queues a paint request, so this native thread does not wait on drawing.
            override fun onDisplay(mediaPlayer: MediaPlayer, buffer: IntArray) {
                // Trigger repaint to display the new frame in the custom surface
                customVideoSurfaceComponent.repaint()
            }
        }

        // Create buffer format callback to control video scaling and format
        // Maximum resolution: 1280x720 (HD) to keep memory usage efficient
        val bufferFormatCallback = object : BufferFormatCallbackAdapter() {
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                // Cap resolution at 1280x720 total bounding box
                // Retain aspect ratio (portrait or landscape) to avoid squishing/stretching.
                val MAX_WIDTH = 1280
                val MAX_HEIGHT = 720

                // A ratio is below 1 only when that side exceeds its limit, so smaller videos are
                // never upscaled.
                val widthRatio = if (sourceWidth > MAX_WIDTH) MAX_WIDTH.toFloat() / sourceWidth else 1.0f
                val heightRatio = if (sourceHeight > MAX_HEIGHT) MAX_HEIGHT.toFloat() / sourceHeight else 1.0f
                // The smaller ratio wins, so both sides fit while the aspect ratio is kept.
                // Example: 1080x1920 portrait gives 1.0 and 0.375, so scale is 0.375.
                val scale = Math.min(widthRatio, heightRatio)

                // Round down to even dimensions, at least 2 pixels
                val targetWidth = (sourceWidth * scale).toInt().let { if (it % 2 == 0) it else it and 1.inv() }.coerceAtLeast(2)
                // Clearing the low bit makes odd sizes even: 1080 * 0.375 = 405 becomes 404, and
                // 1920 * 0.375 = 720 stays. The floor of 2 stops tiny or zero-sized sources from
                // producing an empty buffer.
                val targetHeight = (sourceHeight * scale).toInt().let { if (it % 2 == 0) it else it and 1.inv() }.coerceAtLeast(2)

                // Prepare the render buffer for the scaled frame
                val buffer = customVideoSurfaceComponent.prepareBuffer(targetWidth, targetHeight)
                // The buffer must be set before the format is returned, since rendering writes
                // into it at this size.
                renderCallback.setBuffer(buffer)
                // Return RV32 format (32-bit RGB)
                return RV32BufferFormat(targetWidth, targetHeight)
            }
        }

        // VLC media player arguments for HD video replay with audio
        val isMac = System.getProperty("os.name", "").contains("Mac", ignoreCase = true)
        val vlcArgs = buildList {
            // Basic video settings
            add("--video-title=PitCrewHub Replay")
            add("--no-snapshot-preview")
            add("--no-video-title-show")
            add("--no-sub-autodetect-file")
            add("--no-osd")
            add("--no-stats")
            // Interface settings - prevent opening default windows
            add("--intf=dummy")

            // Performance optimization flags for HD video playback
            // Use any available hardware decoder
            add("--avcodec-hw=any")
            // CPU optimizations
            add("--avcodec-fast")           // Fast decoding mode (reduces quality but improves performance)
            add("--avcodec-skiploopfilter=1") // Skip loop filter for faster playback
            add("--avcodec-threads=0")      // Auto-detect optimal thread count
            // Caching for smooth playback
            add("--file-caching=1500")      // File caching (ms)
            // Caching values are in milliseconds. Network sources get a larger buffer than file,
            // live and disc sources.
            add("--network-caching=2500")   // Network caching (ms)
            add("--live-caching=1500")      // Live stream caching (ms)
            add("--disc-caching=1500")      // Disc caching (ms)
            add("--sout-mux-caching=1500")  // Sout muxer caching (ms)
            // Audio settings
            add("--audio-time-stretch")     // Enable time stretching for sync
            // Video output settings
            add("--drop-late-frames")       // Drop frames if decoding is late
            add("--skip-frames")           // Skip frames if needed to maintain timing
            // Audio output settings - Mac specific
            if (isMac) {
                // Use CoreAudio output module on macOS
                add("--aout=auhal")
            }
        }.toMutableList().apply {
            // Explicitly specify the discovered plugin path, if any
            VlcEngine.getDiscoveredPluginPath()?.let { pluginPath ->
                add("--plugin-path=$pluginPath")
            }
        }.toList()

        // Create media player factory with our custom configuration
        val mediaPlayerFactory = MediaPlayerFactory(vlcArgs)

        // Instantiate the component and pass the optimized custom video surface component
        val component = try {
            object : CallbackMediaPlayerComponent(
                mediaPlayerFactory,
                null, // No full-screen strategy
                InputEvents.NONE, // NONE is perfect for callback mode as we manually render frames
                true, // Lock the native buffers
                renderCallback,
                bufferFormatCallback,
                customVideoSurfaceComponent
            ) {
                // The factory is supplied from here, so the component does not release it itself.
                override fun onAfterRelease() {
                    mediaPlayerFactory.release()
                }
            }
        } catch (e: Throwable) {
            mediaPlayerFactory.release()
            throw e
        }

        Pair(true, component)
    } catch (e: Throwable) {
        // Catching Throwable also covers native link errors, so any failure degrades to (false,
        // null) instead of crashing.
        println("Failed to initialize VLC player component: ${e.message}")
        Pair(false, null)
    }
}
