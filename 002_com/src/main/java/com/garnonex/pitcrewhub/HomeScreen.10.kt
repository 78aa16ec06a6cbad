/*
 * Shows a live-broadcast thumbnail and defines the submenu states for the enclosing screen. The
 * thumbnail reads a bitmap from broadcastViewModel; when one is present it is shown cropped with
 * rounded corners, and otherwise a small radio tower is drawn on a Canvas. SubMenu is a closed set
 * of four singleton states that a `when` can match exhaustively.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

    @Composable
    private fun LiveBroadcastThumbnail() {
        // Copying the property into a local val lets the null check smart-cast it, so
        // asImageBitmap can be called without `!!`.
        val thumbnailBitmap = broadcastViewModel.pitCredsWHBitmap
        if (thumbnailBitmap != null) {
            // Show the selected pit creds screenshot as the thumbnail
            androidx.compose.foundation.Image(
                bitmap = thumbnailBitmap.asImageBitmap(),
                contentDescription = "Pit Creds thumbnail",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
        } else {
            // Drawn mast/tower thumbnail
            Canvas(modifier = Modifier.fillMaxSize()) {
                // All tower geometry uses raw pixel offsets, not dp, so the figure stays the same
                // pixel size on any canvas. For example, on a 100x100 canvas cx=50 and cy=52,
                // which puts the apex at (50,40) and the bases at (36,72) and (64,72).
                val cx = size.width / 2
                // Using 0.52 of the height instead of half moves the figure slightly below centre.
                val cy = size.height * 0.52f

                // Tower legs (two slanted lines from the apex)
                val mastTop    = Offset(cx, cy - 12f)
                val leftBase   = Offset(cx - 14f, cy + 20f)
                val rightBase  = Offset(cx + 14f, cy + 20f)

                val legColor = Color.LightGray.copy(alpha = 0.8f)
                val legStroke = 2.5f
                drawLine(legColor, mastTop, leftBase, legStroke)
                drawLine(legColor, mastTop, rightBase, legStroke)

                // Cross braces
                val brace1Left  = Offset(cx - 7f, cy + 4f)
                // The legs fall 32px over a 14px spread, so at cy+4 (16px below the apex) each leg
                // is 7px from centre. The brace endpoints therefore land exactly on the legs.
                val brace1Right = Offset(cx + 7f, cy + 4f)
                drawLine(Color.LightGray.copy(alpha = 0.6f), brace1Left, brace1Right, 2f)
                // Joining the two leg bases closes the triangle.
                drawLine(Color.LightGray.copy(alpha = 0.5f), leftBase, rightBase, 2f)

                // Antenna wave arcs at top
                val waveColor = Color(0xFF38BDF8)
                // Each arc is centred on the apex: topLeft is the apex minus the radius and the
                // size is twice the radius, here 16. Sweeping from 135° to 225° clockwise gives
                // the left-facing wave.
                drawArc(
                    color = waveColor,
                    startAngle = 135f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(mastTop.x - 16f, mastTop.y - 16f),
                    size = androidx.compose.ui.geometry.Size(32f, 32f),
                    style = Stroke(width = 2.2f)
                )
                // The outer left wave has radius 26 at half alpha.
                drawArc(
                    color = waveColor.copy(alpha = 0.5f),
                    startAngle = 135f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(mastTop.x - 26f, mastTop.y - 26f),
                    size = androidx.compose.ui.geometry.Size(52f, 52f),
                    style = Stroke(width = 2.2f)
                )
                // Sweeping from -45° to 45° mirrors the waves to the right side.
                drawArc(
                    color = waveColor,
                    startAngle = -45f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(mastTop.x - 16f, mastTop.y - 16f),
                    size = androidx.compose.ui.geometry.Size(32f, 32f),
                    style = Stroke(width = 2.2f)
                )
                drawArc(
                    color = waveColor.copy(alpha = 0.5f),
                    startAngle = -45f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(mastTop.x - 26f, mastTop.y - 26f),
                    size = androidx.compose.ui.geometry.Size(52f, 52f),
                    style = Stroke(width = 2.2f)
                )

                // Transmitter dot at apex
                drawCircle(
                    color = Color(0xFFEF4444),
                    radius = 4f,
                    center = mastTop
                )
                // The larger translucent circle is drawn after the solid dot, so it lies over it
                // as a halo.
                drawCircle(
                    color = Color(0xFFEF4444).copy(alpha = 0.4f),
                    radius = 7f,
                    center = mastTop
                )
            }
        }
    }

    /**
     * Each case is an object, so there is one instance per state, compared by identity.
     */
    private sealed class SubMenu {
        object Root : SubMenu()
        object Broadcast : SubMenu()
        object LiveSettings : SubMenu()
        object VideoLog : SubMenu()
    }
