/*
 * Holds one RGB frame whose int pixel array a producer fills in place through prepareBuffer, and
 * paints it stretched to the panel's full size with bilinear filtering, ignoring aspect ratio.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt

import javax.swing.JPanel

internal class OptimizedVideoSurfacePanel : JPanel() {

    /**
     * Volatile so the paint thread sees a newly swapped image without taking the lock.
     */
    @Volatile
    private var currentImage: BufferedImage? = null
    private var pixelBuffer: IntArray = IntArray(0)

    init {
        background = Color.BLACK
        isOpaque = true
        isDoubleBuffered = true
    }

    /**
     * Returns the image's own backing array, so writes show on the next paint without copying; a
     * new image is made only when the size changes, e.g. 1280x720 to 1920x1080.
     */
    @Synchronized
    fun prepareBuffer(width: Int, height: Int): IntArray {
        val existing = currentImage
        if (existing == null || existing.width != width || existing.height != height) {
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            pixelBuffer = (img.raster.dataBuffer as DataBufferInt).data
            currentImage = img
        }
        return pixelBuffer
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val img = currentImage ?: return

        val panelW = width
        val panelH = height
        val imgW = img.width
        val imgH = img.height

        // Skips painting while the panel is zero-sized, such as before layout.
        if (panelW <= 0 || panelH <= 0 || imgW <= 0 || imgH <= 0) return

        val g2 = g as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED)

        // Stretch the frame to fill the whole panel
        g2.drawImage(img, 0, 0, panelW, panelH, null)
    }
}
