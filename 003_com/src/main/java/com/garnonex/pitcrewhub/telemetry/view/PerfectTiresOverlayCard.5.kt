package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Lays out the four tyre blocks, the spacers between them and the vertical sliders that
// drive the wheel scale, font scale and gap values.
@Suppress("ComposeModifierWithoutDefault")
@Composable
fun PerfectTiresOverlayCard(
    leftFront: Float,
    rightFront: Float,
    leftRear: Float,
    rightRear: Float,
    modifier: Modifier = Modifier,
    suspensionLoadLF: Float = 0f,
    suspensionLoadRF: Float = 0f,
    suspensionLoadLR: Float = 0f,
    suspensionLoadRR: Float = 0f,
    isSuspensionBarsEnabled: Boolean = true
) {
    // Each corner's suspension load eases to its new value over a 120 ms linear tween, so sudden
    // jumps slide rather than snap; all four use the same spec so the corners stay in step.
    val animLoadFL by androidx.compose.animation.core.animateFloatAsState(
        targetValue = suspensionLoadLF,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadFL"
    )
    val animLoadFR by androidx.compose.animation.core.animateFloatAsState(
        targetValue = suspensionLoadRF,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadFR"
    )
    val animLoadRL by androidx.compose.animation.core.animateFloatAsState(
        targetValue = suspensionLoadLR,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadRL"
    )
    val animLoadRR by androidx.compose.animation.core.animateFloatAsState(
        targetValue = suspensionLoadRR,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadRR"
    )
    val settings = PitCrewHubSettings.getInstance(androidx.compose.ui.platform.LocalContext.current)
    // The stored settings are read only once, on first composition, into local state. Later
    // changes to the settings do not reach this card. A null setting falls back to the default
    // given here.
    val wheelScale = remember { mutableStateOf(settings.tPlusWheelScale.value ?: 1.0f) }
    val fontScale = remember { mutableStateOf(settings.tPlusFontScale.value ?: 1.0f) }
    val hGap = remember { mutableStateOf(settings.tPlusHGap.value ?: 2.0f) }
    val vGap = remember { mutableStateOf(settings.tPlusVGap.value ?: 1.0f) }
    val tyreTempFL = leftFront
    val tyreTempFR = rightFront
    val tyreTempRL = leftRear
    val tyreTempRR = rightRear
    val displayedData = remember { mutableStateOf<Any?>(null) }

    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
    ) {
        // maxWidth and maxHeight are in dp, so every size below is computed as plain dp floats.
        val cardMaxWidthDp = maxWidth.value
        val cardMaxHeightDp = maxHeight.value
        
        // Skip the layout unless both constraints are finite and positive
        if (cardMaxWidthDp > 0 && cardMaxHeightDp > 0 && !cardMaxWidthDp.isInfinite() && !cardMaxHeightDp.isInfinite()) {
            val safeWidth = cardMaxWidthDp
            val safeHeight = cardMaxHeightDp

            // The tyre layout is fitted to a 120 x 160 dp design size. 54 dp of width is taken off
            // before fitting, and both sides have a 40 dp floor. Example: a 300 x 200 card gives
            // 246 / 120 = 2.05 and 200 / 160 = 1.25.
            val overlayWidth = (safeWidth - 54f).coerceAtLeast(40f)
            val overlayHeight = safeHeight.coerceAtLeast(40f)
            val scaleXFactor = overlayWidth / 120f
            val scaleYFactor = overlayHeight / 160f
            // Taking the smaller factor keeps the proportions and makes the tighter axis decide
            // the size. In the example above the ratio is 1.25.
            val scaleRatio = min(scaleXFactor, scaleYFactor).coerceIn(0.2f, 2.2f)

            // The slider's wheel scale multiplies the fitted ratio. The clamp bounds the product
            // even at the ends of both ranges.
            val effectiveScale = (scaleRatio * wheelScale.value).coerceIn(0.12f, 3.0f)

            // Strokes and corners never go below 2 dp, so they stay visible at small scales. Top
            // and bottom edges are drawn 2.3 times as thick as the side edges.
            val lineWeight = (2.8f * effectiveScale).coerceAtLeast(2.0f).dp
            val lateralStroke = lineWeight * 1.50f
            val topBottomStroke = lineWeight * 3.45f
            val cornerRadius = (3.2f * effectiveScale).coerceAtLeast(2.0f).dp
            val blockW = (15.75f * effectiveScale).dp
            val blockH = (52f * effectiveScale).dp

            val leftRightTargetGap = (38f * effectiveScale).dp
            // The upper bound is floored at 8 dp, which keeps it above the 4 dp lower bound, so
            // coerceIn never gets an empty range and throws. Example: scale 1.25 with hGap 2 gives
            // 95 dp; a 300 dp card allows up to about 204.6 dp.
            val leftRightGap = (leftRightTargetGap * hGap.value).coerceIn(4.dp, (safeWidth - 56f - (2 * blockW.value)).coerceAtLeast(8f).dp)
            
            val frontRearTargetGap = (10f * effectiveScale).dp
            // The 4 dp floor keeps this range valid in the same way. Example: scale 1.25 with vGap
            // 1 gives 12.5 dp; a 200 dp card allows 200 - 130 - 36 = 34 dp.
            val frontRearGap = (frontRearTargetGap * vGap.value).coerceIn(2.dp, (safeHeight - (2 * blockH.value) - 36f).coerceAtLeast(4f).dp)

            // Tire configuration layout
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left column (FL + RL)
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each column stacks the front tyre above the rear one, with frontRearGap
                    // between them.
                    TireOverlayBlock(
                        temp = tyreTempFL,
                        isFront = true,
                        isLeft = true,
                        blockW = blockW,
                        blockH = blockH,
                        lateralStroke = lateralStroke,
                        topBottomStroke = topBottomStroke,
                        cornerRadius = cornerRadius,
                        effectiveScale = effectiveScale,
            fontScale = fontScale.value,
                        hasData = displayedData.value != null,
                        isSuspensionBarsEnabled = isSuspensionBarsEnabled,
                        verticalLoad = animLoadFL
                    )
                    Spacer(modifier = Modifier.height(frontRearGap))
                    TireOverlayBlock(
                        temp = tyreTempRL,
                        isFront = false,
                        isLeft = true,
                        blockW = blockW,
                        blockH = blockH,
                        lateralStroke = lateralStroke,
                        topBottomStroke = topBottomStroke,
                        cornerRadius = cornerRadius,
                        effectiveScale = effectiveScale,
            fontScale = fontScale.value,
                        hasData = displayedData.value != null,
                        isSuspensionBarsEnabled = isSuspensionBarsEnabled,
                        verticalLoad = animLoadRL
                    )
                }

                // Only this spacer separates the left and right columns, so hGap changes only the
                // lateral spacing.
                Spacer(modifier = Modifier.width(leftRightGap))

                // Right column (FR + RR)
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TireOverlayBlock(
                        temp = tyreTempFR,
                        isFront = true,
                        isLeft = false,
                        blockW = blockW,
                        blockH = blockH,
                        lateralStroke = lateralStroke,
                        topBottomStroke = topBottomStroke,
                        cornerRadius = cornerRadius,
                        effectiveScale = effectiveScale,
            fontScale = fontScale.value,
                        hasData = displayedData.value != null,
                        isSuspensionBarsEnabled = isSuspensionBarsEnabled,
                        verticalLoad = animLoadFR
                    )
                    Spacer(modifier = Modifier.height(frontRearGap))
                    TireOverlayBlock(
                        temp = tyreTempRR,
                        isFront = false,
                        isLeft = false,
                        blockW = blockW,
                        blockH = blockH,
                        lateralStroke = lateralStroke,
                        topBottomStroke = topBottomStroke,
                        cornerRadius = cornerRadius,
                        effectiveScale = effectiveScale,
            fontScale = fontScale.value,
                        hasData = displayedData.value != null,
                        isSuspensionBarsEnabled = isSuspensionBarsEnabled,
                        verticalLoad = animLoadRR
                    )
                }
            }

            // The sliders take 70% of the card height, kept within 36 to 130 dp. Example: a 200 dp
            // card gives 140, which is clamped to 130.
            val sliderHeightDp = (cardMaxHeightDp * 0.7f).coerceIn(36f, 130f).dp
            
            Row(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 3.dp).height(sliderHeightDp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Wheel and font scale sliders sit on the left edge. Their ranges bound the values
                // used for scaling above.
                SlimVerticalSlider(
                    value = wheelScale.value,
                    onValueChange = { wheelScale.value = it },
                    valueRange = 0.35f..1.35f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "T",
                    onValueChangeFinished = { }
                )
                SlimVerticalSlider(
                    value = fontScale.value,
                    onValueChange = { fontScale.value = it },
                    valueRange = 0.5f..1.8f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "F",
                    onValueChangeFinished = { }
                )
            }

            // The gap sliders mirror the left group on the right edge.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 3.dp).height(sliderHeightDp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SlimVerticalSlider(
                    value = hGap.value,
                    onValueChange = { hGap.value = it },
                    valueRange = 0.4f..3.5f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "↔",
                    onValueChangeFinished = { }
                )
                SlimVerticalSlider(
                    value = vGap.value,
                    onValueChange = { vGap.value = it },
                    valueRange = 0.3f..3.0f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "↕",
                    onValueChangeFinished = { }
                )
            }
        }
    }
}
