/*
 * Shows a blocking AWT load dialog limited to common video extensions. It passes the chosen file's
 * absolute path to the callback given at construction. If the dialog is cancelled, the chosen file
 * does not exist or an exception is thrown, the callback is never invoked.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

class VideoPickerLauncher(private val onVideoPicked: (path: String) -> Unit) {
    // Opens a native AWT file open dialog
    fun launch() {
        try {
            val dialog = FileDialog(null as Frame?, "Select Local MP4 Video", FileDialog.LOAD)
            // Names are lowercased before matching, so extensions such as .MP4 and .Mov are
            // accepted too.
            dialog.filenameFilter = FilenameFilter { _, name ->
                name.lowercase().endsWith(".mp4") ||
                name.lowercase().endsWith(".mov") ||
                name.lowercase().endsWith(".m4v") ||
                name.lowercase().endsWith(".mkv") ||
                name.lowercase().endsWith(".webm")
            }
            // Showing a modal load dialog blocks until the user closes it, so directory and file
            // are read only after a choice.
            dialog.isVisible = true

            val directory = dialog.directory
            val file = dialog.file
            // Both values are null when the user cancels the dialog.
            if (directory != null && file != null) {
                val fullPath = File(directory, file)
                if (fullPath.exists()) {
                    onVideoPicked(fullPath.absolutePath)
                }
            }
        } catch (e: Exception) {
            // Errors are only printed, and the caller receives no signal.
            println("Error picking video file on JVM: ${e.message}")
        }
    }
}
