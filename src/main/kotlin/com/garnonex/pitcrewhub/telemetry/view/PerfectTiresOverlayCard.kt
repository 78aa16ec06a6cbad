package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.delay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import kotlin.math.min
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun PerfectTiresOverlayCard(
    modifier: Modifier = Modifier,
    data: GTData?
) {
    // Starts with the first frame received, so a non-null first frame shows before any throttle
    // window.
    val displayedData = remember { mutableStateOf(data) }
    val lastUpdateMs = remember { mutableStateOf(0L) }

    val suspensionData = remember { mutableStateOf(data) }
    val lastSusUpdateMs = remember { mutableStateOf(0L) }

    // Initialize suspension baseline tracker
    val suspensionBaselineTracker = remember { SuspensionBaselineTracker() }

    // One timestamp serves both throttles, so a frame that passes the 500 ms check also passes the
    // 100 ms one.
    val now = getCurrentTimeMillis()
    val last = lastUpdateMs.value

    // Temperatures refresh at most every 500 ms. A null frame skips the wait so the display clears
    // at once. The check runs only on recomposition, so without new data the last kept frame stays
    // shown.
    if (now - last >= 500 || data == null) {
        displayedData.value = data
        lastUpdateMs.value = now
    }

    val lastSus = lastSusUpdateMs.value
    // Suspension refreshes every 100 ms, matching the tween(100) below, so each bar animation just
    // finishes as the next target arrives.
    if (now - lastSus >= 100 || data == null) {
        suspensionData.value = data
        lastSusUpdateMs.value = now
    }

    // Calculate tire suspension loads using suspensionData ref
    val suspensionLoads = calculateTireSuspensionLoads(suspensionData.value, suspensionBaselineTracker)
    val isSuspensionBarsEnabled = true

    // Use suspension loads
    val targetLoadFL1 = suspensionLoads.fl
    val targetLoadFR1 = suspensionLoads.fr
    val targetLoadRL1 = suspensionLoads.rl
    val targetLoadRR1 = suspensionLoads.rr

    val animLoadFL1 = animateFloatAsState(targetLoadFL1, animationSpec = tween(100))
    val animLoadFR1 = animateFloatAsState(targetLoadFR1, animationSpec = tween(100))
    val animLoadRL1 = animateFloatAsState(targetLoadRL1, animationSpec = tween(100))
    val animLoadRR1 = animateFloatAsState(targetLoadRR1, animationSpec = tween(100))

    val tempFL1 = displayedData.value?.tyreTempFL ?: 0f
    val tempFR1 = displayedData.value?.tyreTempFR ?: 0f
    val tempRL1 = displayedData.value?.tyreTempRL ?: 0f
    val tempRR1 = displayedData.value?.tyreTempRR ?: 0f

    // Load saved wheel scale from its Flow, but maintain local state for the UI
    val savedScale = SettingsManager.perfectTiresScaleFlow.collectAsState(initial = remember { SettingsManager.getPerfectTiresScale() })
    // Use local state for UI updates, reset to the saved value when it changes
    val scale = remember(savedScale.value) { mutableStateOf(savedScale.value) }

    // Load saved font scale from its Flow, but maintain local state for the UI
    val savedFontScale = SettingsManager.perfectTiresFontScaleFlow.collectAsState(initial = remember { SettingsManager.getPerfectTiresFontScale() })
    // Use local state for UI updates, reset to the saved value when it changes
    val fontScale = remember(savedFontScale.value) { mutableStateOf(savedFontScale.value) }

    // Load saved horizontal gap from its Flow, but maintain local state for the UI
    val savedHGap = SettingsManager.perfectTiresHGapFlow.collectAsState(initial = remember { SettingsManager.getPerfectTiresHGap() })
    // Keyed on the saved value, so any local edit is replaced when the Flow emits a new value.
    val hGap = remember(savedHGap.value) { mutableStateOf(savedHGap.value) }

    // Load saved vertical gap from its Flow, but maintain local state for the UI
    val savedVGap = SettingsManager.perfectTiresVGapFlow.collectAsState(initial = remember { SettingsManager.getPerfectTiresVGap() })
    val vGap = remember(savedVGap.value) { mutableStateOf(savedVGap.value) }

    // Debounce settings saves
    val scaleValue = scale.value
    // Keyed on the value, so a change within the 200 ms delay cancels the pending save. Only the
    // last value of a burst is written. The effect also runs on first composition and after a
    // reset from the Flow, saving the loaded value again.
    androidx.compose.runtime.LaunchedEffect(scaleValue) {
        delay(200)
        SettingsManager.savePerfectTiresScaleAsync(scale.value)
    }

    val fontScaleValue = fontScale.value
    androidx.compose.runtime.LaunchedEffect(fontScaleValue) {
        delay(200)
        SettingsManager.savePerfectTiresFontScaleAsync(fontScale.value)
    }

    val hGapValue = hGap.value
    androidx.compose.runtime.LaunchedEffect(hGapValue) {
        delay(200)
        SettingsManager.savePerfectTiresHGapAsync(hGap.value)
    }

    val vGapValue = vGap.value
    androidx.compose.runtime.LaunchedEffect(vGapValue) {
        delay(200)
        SettingsManager.savePerfectTiresVGapAsync(vGap.value)
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {

        PerfectTiresDisplay(
            wheelScale = scale.value,
            horizontalGap = hGap.value.dp,
            verticalGap = vGap.value.dp,
            showGapSliders = false,
            onHorizontalGapChange = { hGap.value = it },
            onVerticalGapChange = { vGap.value = it },
            tempFL1 = tempFL1,
            tempRL1 = tempRL1,
            tyreTempFL = tempFL1,
            isSuspensionBarsEnabled = isSuspensionBarsEnabled,
            tyreTempRL = tempRL1,
            fontSize = fontScale.value.sp,
            displayedData = displayedData.value,
            animLoadFL1 = animLoadFL1,
            animLoadRL1 = animLoadRL1,
            tempFR1 = tempFR1,
            tempRR1 = tempRR1,
            tyreTempFR = tempFR1,
            tyreTempRR = tempRR1,
            animLoadFR1 = animLoadFR1,
            animLoadRR1 = animLoadRR1
        )
    }
}

@Composable
private fun TireOverlayBlock(
    temp: Float,
    isFront: Boolean,
    isLeft: Boolean,
    blockW: Dp,
    blockH: Dp,
    lateralStroke: Dp,
    topBottomStroke: Dp,
    cornerRadius: Dp,
    effectiveScale: Float,
    fontScale: Float,
    hasData: Boolean,
    isSuspensionBarsEnabled: Boolean = false,
    verticalLoad: Float = 0f,
) {
    val scale = effectiveScale
    val lineColor = getTireTextColor(temp)
    val textColor = getTireTextColor(temp)
    // Without data the text reads "--", but temp still picks the colours. toInt truncates, so 87.9
    // shows as "87".
    val tempText = if (hasData) temp.toInt().toString() else "--"

    // Font size scales with layout and font scale, never below 6
    val baseFontSize = 15f
    // For example, scale 0.5 and fontScale 0.7 give 15 × 0.35 = 5.25, which is raised to 6.
    val fontSize = (baseFontSize * scale * fontScale).coerceAtLeast(6f)
    val gap = 2.dp * scale

    // Temperature text composable
    val tempTextComposable = @Composable {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            TireOverlayLabel(fontSize, tempText, textColor)
        }
    }

    // Tire outline as a composable to reuse in both orders
    val tireOutlineComposable = @Composable {
        TireOverlayOutline(blockW.value, blockH.value, lateralStroke.value, topBottomStroke.value, cornerRadius.value, lineColor)
    }

    // Suspension bar row composable
    val tireAndSuspensionRow = @Composable {
        TireOverlaySuspensionContent(isSuspensionBarsEnabled, scale, tireOutlineComposable, isLeft, verticalLoad, blockH.value)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // For front tires: temperature ABOVE
        // For rear tires: temperature BELOW
        if (isFront) {
            tempTextComposable()
            tireAndSuspensionRow()
        } else {
            tireAndSuspensionRow()
            tempTextComposable()
        }
    }
}

// Slim vertical slider: an optional label above a vertical track that is drawn from the
// current value and follows vertical drag gestures.
@Composable
private fun SlimVerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    onValueChangeFinished: ((Float) -> Unit)? = null,
    activeColor: Color = Color(0xFF38BDF8).copy(alpha = 0.75f),
    inactiveColor: Color = Color.White.copy(alpha = 0.2f),
    thumbColor: Color = Color.White.copy(alpha = 0.9f),
    label: String? = null
) {
    var isDragging by remember { mutableStateOf(false) }
    // The gesture below outlives recompositions, so it reads the latest value and callbacks, which
    // write to the caller's current state after a save has replaced it.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)

    Column(
        modifier = modifier
            .width(11.dp)
            // Swallows clicks so they don't reach the content underneath
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {},
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (label != null) {
            Text(
                text = label,
                modifier = Modifier.padding(bottom = 2.dp),
                color = if (isDragging) Color.White else Color.White.copy(alpha = 0.45f),
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 9.sp,
                softWrap = false,
                maxLines = 1
            )
        }

        Box(
            modifier = Modifier
                .width(11.dp)
                .weight(1f)
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(valueRange) {
                    awaitEachGesture {
                        // Top of the track is the range end, bottom is the range start
                        fun valueAt(y: Float): Float {
                            val span = valueRange.endInclusive - valueRange.start
                            // A zero-height track maps every touch to the range start; touches
                            // above or below the track are clamped to the range ends. With range
                            // 0..100 and height 200, y = 50 gives fraction 0.75, so the value is
                            // 75.
                            val fraction = if (size.height > 0) (1f - y / size.height).coerceIn(0f, 1f) else 0f
                            return valueRange.start + fraction * span
                        }

                        val down = awaitFirstDown()
                        // The press is consumed so parents and siblings do not also react to it.
                        down.consume()
                        isDragging = true
                        var current = valueAt(down.position.y)
                        // A press that lands exactly on the current value fires no onValueChange.
                        if (current != currentValue) {
                            currentOnValueChange(current)
                        }
                        verticalDrag(down.id) { change ->
                            change.consume()
                            current = valueAt(change.position.y)
                            currentOnValueChange(current)
                        }
                        // verticalDrag returns on release or cancellation. Either way the drag
                        // state resets and onValueChangeFinished gets the last value, even if
                        // nothing changed.
                        isDragging = false
                        currentOnValueChangeFinished?.invoke(current)
                    }
                }
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val span = valueRange.endInclusive - valueRange.start
                // An empty or zero-width range pins the fill to the bottom instead of dividing by
                // zero.
                val fraction = if (span > 0f) ((value - valueRange.start) / span).coerceIn(0f, 1f) else 0f
                val trackWidth = 3.dp.toPx()
                val trackLeft = (size.width - trackWidth) / 2f
                val corner = CornerRadius(trackWidth / 2f)

                // The full inactive track is drawn first so the active fill paints over its lower
                // part.
                drawRoundRect(
                    color = inactiveColor,
                    topLeft = Offset(trackLeft, 0f),
                    size = Size(trackWidth, size.height),
                    cornerRadius = corner
                )

                // With fraction 0.75 and height 200, thumbY is 50, and the active fill spans from
                // y = 50 to the bottom.
                val thumbY = size.height * (1f - fraction)
                drawRoundRect(
                    color = activeColor,
                    topLeft = Offset(trackLeft, thumbY),
                    size = Size(trackWidth, size.height - thumbY),
                    cornerRadius = corner
                )

                // The thumb grows while dragging, matching the brighter label above.
                val thumbRadius = (if (isDragging) 5.5.dp else 4.5.dp).toPx()
                drawCircle(
                    color = thumbColor,
                    radius = thumbRadius,
                    center = Offset(size.width / 2f, thumbY)
                )
            }
        }
    }
}

// State getters and setters for the card's displayed data, timestamps, animated load values
// and scale/gap settings, plus the slider callbacks that update those states and save them.

private fun onWheelScaleChange(wheelScale: MutableState<Float>, it: Float) { setWheelScale(wheelScale, it) }
/**
 * Saving happens only here, when the slider is released. The change handlers only set in-memory
 * state, so one drag writes the setting once rather than on every step.
 */
private fun onWheelScaleChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresScaleAsync(finalVal) }
private fun onFontScaleChange(fontScale: MutableState<Float>, it: Float) { setFontScale(fontScale, it) }
private fun onFontScaleChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresFontScaleAsync(finalVal) }
private fun onHGapChange(hGap: MutableState<Float>, it: Float) { setHGap(hGap, it) }
private fun onHGapChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresHGapAsync(finalVal) }
private fun onVGapChange(vGap: MutableState<Float>, it: Float) { setVGap(vGap, it) }
private fun onVGapChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresVGapAsync(finalVal) }

private fun getDisplayedData(displayedData: MutableState<GTData>) = displayedData.value
private fun setDisplayedData(displayedData: MutableState<GTData>, data: GTData) { displayedData.value = data }
private fun getLastUpdateMs(lastUpdateMs: MutableState<Long>) = lastUpdateMs.value
private fun setLastUpdateMs(lastUpdateMs: MutableState<Long>, l: Long) { lastUpdateMs.value = l }
/**
 * Suspension data and its timestamp are kept apart from displayed data and its timestamp, so each
 * pair is read and written independently.
 */
private fun getSuspensionData(suspensionData: MutableState<GTData>) = suspensionData.value
private fun setSuspensionData(suspensionData: MutableState<GTData>, data: GTData) { suspensionData.value = data }
private fun getLastSusUpdateMs(lastSusUpdateMs: MutableState<Long>) = lastSusUpdateMs.value
private fun setLastSusUpdateMs(lastSusUpdateMs: MutableState<Long>, l: Long) { lastSusUpdateMs.value = l }

/**
 * Load values are read-only State; nothing in these helpers writes them.
 */
private fun getAnimLoadFL(animLoadFL: State<Float>) = animLoadFL.value
private fun getAnimLoadFR(animLoadFR: State<Float>) = animLoadFR.value
private fun getAnimLoadRL(animLoadRL: State<Float>) = animLoadRL.value
private fun getAnimLoadRR(animLoadRR: State<Float>) = animLoadRR.value
/**
 * Saved values arrive as read-only State. Only the live copies (wheelScale, fontScale, hGap, vGap)
 * are MutableState and change while a slider moves.
 */
private fun getSavedScale(savedScale: State<Float>) = savedScale.value
private fun getWheelScale(wheelScale: MutableState<Float>) = wheelScale.value
private fun setWheelScale(wheelScale: MutableState<Float>, f: Float) { wheelScale.value = f }
private fun getSavedFontScale(savedFontScale: State<Float>) = savedFontScale.value
private fun getFontScale(fontScale: MutableState<Float>) = fontScale.value
private fun setFontScale(fontScale: MutableState<Float>, f: Float) { fontScale.value = f }
private fun getSavedHGap(savedHGap: State<Float>) = savedHGap.value
private fun getHGap(hGap: MutableState<Float>) = hGap.value
private fun setHGap(hGap: MutableState<Float>, f: Float) { hGap.value = f }
private fun getSavedVGap(savedVGap: State<Float>) = savedVGap.value
private fun getVGap(vGap: MutableState<Float>) = vGap.value
private fun setVGap(vGap: MutableState<Float>, f: Float) { vGap.value = f }

// Lays out the four tyre blocks, the spacers between them and the vertical sliders that
// drive the wheel scale, font scale and gap values.
@Suppress("ComposeModifierWithoutDefault")
@Composable
private fun PerfectTiresDisplay(
    wheelScale: Float,
    horizontalGap: Dp,
    verticalGap: Dp,
    showGapSliders: Boolean,
    onHorizontalGapChange: (Float) -> Unit,
    onVerticalGapChange: (Float) -> Unit,
    tempFL1: Float,
    tempRL1: Float,
    tempFR1: Float,
    tempRR1: Float,
    tyreTempFL: Float,
    tyreTempRL: Float,
    tyreTempFR: Float,
    tyreTempRR: Float,
    fontSize: TextUnit,
    displayedData: GTData?,
    animLoadFL1: State<Float>,
    animLoadRL1: State<Float>,
    animLoadFR1: State<Float>,
    animLoadRR1: State<Float>,
    modifier: Modifier = Modifier,
    isSuspensionBarsEnabled: Boolean = true
) {
    // Each corner's suspension load eases to its new value over a 120 ms linear tween, so sudden
    // jumps slide rather than snap; all four use the same spec so the corners stay in step.
    val animLoadFL by androidx.compose.animation.core.animateFloatAsState(
        targetValue = animLoadFL1.value,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadFL"
    )
    val animLoadFR by androidx.compose.animation.core.animateFloatAsState(
        targetValue = animLoadFR1.value,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadFR"
    )
    val animLoadRL by androidx.compose.animation.core.animateFloatAsState(
        targetValue = animLoadRL1.value,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadRL"
    )
    val animLoadRR by androidx.compose.animation.core.animateFloatAsState(
        targetValue = animLoadRR1.value,
        animationSpec = androidx.compose.animation.core.tween(120, easing = androidx.compose.animation.core.LinearEasing),
        label = "susLoadRR"
    )
    // The card's saved scale, font scale and gaps start the local slider state; a new saved value
    // resets it.
    val wheelScale = remember(wheelScale) { mutableStateOf(wheelScale) }
    val fontScale = remember(fontSize) { mutableStateOf(fontSize.value) }
    val hGap = remember(horizontalGap) { mutableStateOf(horizontalGap.value) }
    val vGap = remember(verticalGap) { mutableStateOf(verticalGap.value) }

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
                        hasData = displayedData != null,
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
                        hasData = displayedData != null,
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
                        hasData = displayedData != null,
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
                        hasData = displayedData != null,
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
                    onValueChange = { onWheelScaleChange(wheelScale, it) },
                    valueRange = 0.35f..1.35f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "T",
                    onValueChangeFinished = { onWheelScaleChangeFinished(it) }
                )
                SlimVerticalSlider(
                    value = fontScale.value,
                    onValueChange = { onFontScaleChange(fontScale, it) },
                    valueRange = 0.5f..1.8f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "F",
                    onValueChangeFinished = { onFontScaleChangeFinished(it) }
                )
            }

            // The gap sliders mirror the left group on the right edge.
            if (showGapSliders) Row(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 3.dp).height(sliderHeightDp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SlimVerticalSlider(
                    value = hGap.value,
                    onValueChange = { onHGapChange(hGap, it); onHorizontalGapChange(it) },
                    valueRange = 0.4f..3.5f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "↔",
                    onValueChangeFinished = { onHGapChangeFinished(it) }
                )
                SlimVerticalSlider(
                    value = vGap.value,
                    onValueChange = { onVGapChange(vGap, it); onVerticalGapChange(it) },
                    valueRange = 0.3f..3.0f,
                    modifier = Modifier.fillMaxHeight(),
                    label = "↕",
                    onValueChangeFinished = { onVGapChangeFinished(it) }
                )
            }
        }
    }
}

// Private composables for the tire overlay: the text label,
// the outlined tire canvas, and the suspension bar row.

@Composable
private fun TireOverlayLabel(fontSize: Float, tempText: String, textColor: Color) {
    Text(
        text = tempText,
        color = textColor,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Black,
        lineHeight = fontSize.sp,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun TireOverlayOutline(
    rectWidth: Float,
    rectHeight: Float,
    lateralStrokeWidth: Float,
    topBottomStrokeWidth: Float,
    cornerRadius: Float,
    lineColor: Color
) {
    // The path is reused across draws, so it must be reset before each rebuild.
    val path = remember { Path() }
    Canvas(
        modifier = Modifier
            .width(rectWidth.dp)
            .height(rectHeight.dp)
    ) {
        val w = size.width
        val h = size.height
        val latStroke = lateralStrokeWidth.dp.toPx()
        val tbStroke = topBottomStrokeWidth.dp.toPx()
        val cr = cornerRadius.dp.toPx()

        // One path: outer pill minus inner pill
        path.reset()
        // EvenOdd turns the inner rounded rect into a hole, so the fill draws only the ring
        // between the two shapes.
        path.fillType = PathFillType.EvenOdd

        // Outer rounded rectangle (full size)
        path.addRoundRect(RoundRect(0f, 0f, w, h, cr, cr))

        // Inner cutout: inset asymmetrically, then round again
        val innerLeft = latStroke
        val innerTop = tbStroke
        // Clamping keeps the inner rect from inverting; when the strokes meet or cross, the hole
        // is skipped and a solid pill is drawn.
        val innerRight = (w - latStroke).coerceAtLeast(innerLeft)
        val innerBottom = (h - tbStroke).coerceAtLeast(innerTop)
        if (innerRight > innerLeft && innerBottom > innerTop) {
            // Inner radii shrink by each stroke so the corners stay concentric; cr 10 with
            // latStroke 3 and tbStroke 4 gives inner radii 7 and 6.
            val innerCrX = (cr - latStroke).coerceAtLeast(0f)
            val innerCrY = (cr - tbStroke).coerceAtLeast(0f)
            path.addRoundRect(RoundRect(innerLeft, innerTop, innerRight, innerBottom, innerCrX, innerCrY))
        }

        drawPath(path = path, color = lineColor)
    }
}

@Composable
private fun TireOverlaySuspensionContent(
    showSuspensionBar: Boolean,
    scale: Float,
    tireOutlineComposable: @Composable () -> Unit,
    isLeft: Boolean,
    suspensionLoad: Float,
    rectHeight: Float
) {
    if (showSuspensionBar) {
        // For example, scale 1 gives 6.24 dp, scale 3 clamps to 13 dp, and scale 0.4 clamps up to
        // 3.25 dp.
        val barWidth = (6.24f * scale).coerceIn(3.25f, 13f).dp
        val spacing = (3.5f * scale).coerceAtLeast(2f).dp
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left tires put the bar right of the outline; right tires mirror that.
            if (isLeft) {
                tireOutlineComposable()
                TireSuspensionBar(
                    load = suspensionLoad,
                    height = rectHeight.dp,
                    scale = scale,
                    width = barWidth
                )
            } else {
                TireSuspensionBar(
                    load = suspensionLoad,
                    height = rectHeight.dp,
                    scale = scale,
                    width = barWidth
                )
                tireOutlineComposable()
            }
        }
    } else {
        tireOutlineComposable()
    }
}

private fun DrawScope.drawSliderTrack(
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    inactiveColor: Color,
    activeColor: Color,
    thumbColor: Color,
    isDragging: MutableState<Boolean>
) {
    val trackW = size.width
    val trackH = size.height
    val thumbH = 8.dp.toPx()
    // Floor of 1px keeps the track drawable when the canvas is shorter than the thumb.
    val effectiveH = (trackH - thumbH).coerceAtLeast(1f)
    val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start))
        .coerceIn(0f, 1f)
    val trackWidth = 2.dp.toPx()
    val trackX = (trackW - trackWidth) / 2f
    // Vertical slider: fraction 0 puts the thumb centre half a thumb above the bottom, and 1 half
    // a thumb below the top. With height 100px and an 8px thumb, 0.5 gives 96 - 0.5*92 = 50.
    val thumbCenterY = (trackH - thumbH / 2) - fraction * effectiveH
    val thumbCenterX = trackW / 2f

    // Inactive track
    drawRoundRect(
        color = inactiveColor,
        topLeft = Offset(trackX, thumbH / 2),
        size = Size(trackWidth, effectiveH),
        cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx())
    )

    // Active (bottom) part — highlighted while dragging
    val activeH = (trackH - thumbH / 2) - thumbCenterY
    // At fraction 0 the height is zero, so nothing is drawn.
    if (activeH > 0) {
        val currentActiveColor = if (isDragging.value) {
            Color(0xFF38BDF8)
        } else {
            activeColor
        }
        drawRoundRect(
            color = currentActiveColor,
            topLeft = Offset(trackX, thumbCenterY),
            size = Size(trackWidth, activeH),
            cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx())
        )
    }

    // Thumb dot
    drawCircle(color = thumbColor, radius = thumbH / 2, center = Offset(thumbCenterX, thumbCenterY))
    // Drawn after the fill so the outline stays visible on top.
    drawCircle(
        color = Color.Black.copy(alpha = 0.35f),
        radius = thumbH / 2,
        center = Offset(thumbCenterX, thumbCenterY),
        style = Stroke(width = 0.5.dp.toPx())
    )
}
