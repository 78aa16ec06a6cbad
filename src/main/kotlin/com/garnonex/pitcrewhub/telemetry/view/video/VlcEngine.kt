/*
 * Locates the native VLC libraries and remembers whether they could be loaded. On macOS and
 * Windows it first checks fixed install folders, records their plugin folder and registers their
 * library folders as JNA search paths, then lets vlcj's NativeDiscovery make the final decision.
 * The result is cached, so isAvailable runs discovery only while no result exists yet.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import com.sun.jna.NativeLibrary
import java.io.File
import kotlin.collections.listOf
import uk.co.caprica.vlcj.binding.lib.LibC
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

object VlcEngine {
    /**
     * Null means discovery has not run; afterwards it holds the last result, false when discovery
     * threw.
     */
    private var cachedAvailable: Boolean? = null
    private var discoveredPluginPath: String? = null

    fun getDiscoveredPluginPath(): String? = discoveredPluginPath

    /**
     * Reads the cache without locking; two first callers may both run discover, one after the
     * other.
     */
    fun isAvailable(): Boolean {
        cachedAvailable?.let { return it }
        return discover()
    }

    /**
     * Synchronized so search-path registration and cache writes do not interleave; a direct call
     * re-runs the whole search and overwrites the cache.
     */
    @Synchronized
    fun discover(): Boolean {
        return try {
            val isMac = System.getProperty("os.name", "").contains("Mac", ignoreCase = true)
            val isWindows = System.getProperty("os.name", "").contains("Windows", ignoreCase = true)

            if (isMac) {
                val macVlcLib = File("/Applications/VLC.app/Contents/MacOS/lib")
                val macVlcPlugins = File("/Applications/VLC.app/Contents/MacOS/plugins")
                if (macVlcPlugins.exists()) {
                    discoveredPluginPath = macVlcPlugins.canonicalPath
                    // Set plugin path environment variable for libvlc
                    try {
                        // Overwrite flag 1 replaces any existing value in the native process
                        // environment, where libvlc reads it.
                        LibC.INSTANCE.setenv("VLC_PLUGIN_PATH", discoveredPluginPath, 1)
                    } catch (e: Throwable) {
                        // setenv may not be available in all environments but it's a good best-effort
                    }
                }
                if (macVlcLib.exists()) {
                    try {
                        // The same folder is registered under both library names so JNA can
                        // resolve libvlc and libvlccore there.
                        NativeLibrary.addSearchPath("vlc", macVlcLib.canonicalPath)
                        NativeLibrary.addSearchPath("vlccore", macVlcLib.canonicalPath)
                    } catch (e: Throwable) {
                        println("Failed to add search path for VLC on macOS: ${e.message}")
                    }
                }
            } else if (isWindows) {
                // Common VLC installation paths on Windows
                val winVlcDirs = listOf(
                    File("C:\\Program Files\\VideoLAN\\VLC"),
                    File("C:\\Program Files (x86)\\VideoLAN\\VLC")
                )

                for (dir in winVlcDirs) {
                    // A folder counts only if it holds libvlc.dll; the 64-bit Program Files folder
                    // is tried first.
                    if (dir.exists() && File(dir, "libvlc.dll").exists()) {
                        val pluginsDir = File(dir, "plugins")
                        if (pluginsDir.exists()) {
                            discoveredPluginPath = pluginsDir.canonicalPath
                        }
                        try {
                            NativeLibrary.addSearchPath("libvlc", dir.canonicalPath)
                            // Windows LibVlc core is usually libvlccore.dll
                            NativeLibrary.addSearchPath("libvlccore", dir.canonicalPath)
                            // Sits inside the try so a failed registration moves on to the next
                            // folder, though the plugin path may already be set from the failed
                            // one.
                            break // Found it!
                        } catch (e: Throwable) {
                            println("Failed to add Windows search path for VLC: ${e.message}")
                        }
                    }
                }
            }

            // Runs on every platform; the folder checks above only add hints, and this result
            // alone decides availability.
            val found = NativeDiscovery().discover()
            cachedAvailable = found
            println("VlcEngine discovery result: $found (plugins: $discoveredPluginPath)")
            found
        } catch (t: Throwable) {
            println("VlcEngine error during discovery: ${t.message}")
            // Any throwable, including native link errors, is cached as unavailable, so
            // isAvailable will not retry.
            cachedAvailable = false
            false
        }
    }
}
