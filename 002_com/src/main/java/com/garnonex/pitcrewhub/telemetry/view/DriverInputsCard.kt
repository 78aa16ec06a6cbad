/*
 * Shows a dashboard card with throttle and brake values from a nullable GTData sample, each as
 * percentage text above a horizontal bar with tick marks. DriverInputsCard reads both values and
 * derives one scale factor from the height it is given. It also switches between a labelled layout
 * and the unc layout through LocalUncMode. Each value and the shared scale go to DriverInputBar,
 * which draws a progress indicator and overlays tick lines and labels from the shared tick arrays.
 * Both values are handled as 0–100 percentages.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Shared tick positions and labels — 6 positions used on every bar
private val TICK_FRACTIONS = floatArrayOf(0.10f, 0.25f, 0.50f, 0.75f, 0.85f, 0.95f)
/**
 * Must stay index-aligned with TICK_FRACTIONS, because both loops in DriverInputBar walk
 * TICK_FRACTIONS.indices and read labels by the same index.
 */
private val TICK_LABELS = arrayOf("10%", "25%", "50%", "75%", "85%", "95%")

@Composable
fun DriverInputsCard(
    modifier: Modifier = Modifier,
    data: GTData?,
) {
    // When data is null the card still renders, showing 0% and empty bars.
    val throttle = data?.throttle ?: 0f
    val brake = data?.brake ?: 0f

    DashboardCard(modifier = modifier, title = "Driver Inputs") {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val isUnc = LocalUncMode.current
            // isSmall only tightens the padding; fonts and bar heights follow s instead.
            val isSmall = maxHeight < 140.dp || maxWidth < 200.dp
            // Every size scales from a 180 dp reference height. For example, 90 dp gives s = 0.5,
            // while 40 dp would give 0.22 but is clamped up to 0.4.
            val s = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)

            // Unc mode uses taller bars (46 rather than 30 per unit of s) and much larger value
            // text, and it drops the side labels.
            val barHeight = (if (isUnc) 46f * s else 30f * s).dp
            val labelSize = (11f * s).sp
            val valueSize = (if (isUnc) 32f * s else 14f * s).sp

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (isSmall) 4.dp else 12.dp,
                        end = if (isSmall) 4.dp else 12.dp,
                        top = if (isSmall) 2.dp else 4.dp,
                        bottom = if (isSmall) 2.dp else 8.dp
                    ),
                verticalArrangement = if (isUnc) Arrangement.Center else Arrangement.spacedBy((6f * s).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isUnc) Arrangement.Center else Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (!isUnc) Text("Throttle", color = Color.Gray, fontSize = labelSize)
                        // toInt truncates toward zero, so 99.9 displays as 99%.
                        Text("${throttle.toInt()}%", color = Color.Green, fontSize = valueSize, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height((2f * s).dp))
                    DriverInputBar(progress = throttle, barColor = Color.Green, barHeight = barHeight, s = s)
                }
                Spacer(modifier = Modifier.height(if (isUnc) (8f * s).dp else (4f * s).dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isUnc) Arrangement.Center else Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (!isUnc) Text("Brake", color = Color.Gray, fontSize = labelSize)
                        Text("${brake.toInt()}%", color = Color.Red, fontSize = valueSize, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height((2f * s).dp))
                    DriverInputBar(progress = brake, barColor = Color.Red, barHeight = barHeight, s = s)
                }
            }
        }
    }
}

/**
 * Takes progress on a 0–100 scale and the caller's scale factor s, which is used only for the
 * label font size.
 */
@Composable
private fun DriverInputBar(
    progress: Float,
    barColor: Color,
    barHeight: Dp,
    s: Float,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(barHeight)) {
        val barWidth = maxWidth
        // Dividing by 100 maps the input onto the indicator's 0–1 range and onto the same scale as
        // TICK_FRACTIONS. For example, throttle 80 becomes 0.8.
        val barProgress = progress / 100f
        LinearProgressIndicator(
            progress = { barProgress },
            modifier = Modifier.fillMaxSize(),
            color = barColor,
            trackColor = Color(0xFF334155),
            strokeCap = StrokeCap.Butt
        )
        // Declared after the indicator, so the tick lines paint on top of the fill and the track.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            val lineW = 1.dp.toPx()
            for (i in TICK_FRACTIONS.indices) {
                val x = w * TICK_FRACTIONS[i]
                // A tick the fill has reached is drawn dark to contrast with the bar colour, and
                // the rest are faint white on the track. At 0.8, ticks 10–75% are dark and ticks
                // 85% and 95% are faint.
                val c = if (barProgress >= TICK_FRACTIONS[i]) Color(0xFF101726) else Color(0x44FFFFFF)
                drawLine(c, Offset(x, 0f), Offset(x, h), lineW)
            }
        }
        // Labels positioned in Dp from the BoxWithConstraints width
        for (i in TICK_FRACTIONS.indices) {
            // Shifts each label left from its tick by a fixed dp amount that does not scale with
            // s. Every current label has three characters, so each moves 8 dp. For example, on a
            // 300 dp bar the 50% label starts at 142 dp.
            val labelX = barWidth * TICK_FRACTIONS[i] - (if (TICK_LABELS[i].length == 3) 8.dp else 11.dp)
            Text(
                text = TICK_LABELS[i],
                modifier = Modifier.offset(x = labelX, y = 2.dp),
                color = if (barProgress >= TICK_FRACTIONS[i]) Color(0xFF101726) else Color(0xAAFFFFFF),
                fontSize = (7f * s).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
