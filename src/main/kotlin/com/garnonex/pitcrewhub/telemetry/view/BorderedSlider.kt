/*
 * Draws a Material 3 slider with a custom bordered track and a bordered thumb, in one of two size
 * tiers. BoxWithConstraints supplies the available width, which picks a compact tier on narrow
 * mobile non-tablet layouts. The caller owns the value: every recomposition writes the passed
 * value into a remembered SliderState, which the slider and its track lambda then read. The track
 * is painted on a Canvas from the state's coerced fraction, so the filled part follows the value.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice

/**
 * The fill width uses coercedValueAsFraction, so a value outside valueRange is clamped into the
 * track rather than drawing past its ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BorderedSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // The modifier sizes this box, not the Slider, which fills whatever width the box gives it.
    BoxWithConstraints(modifier = modifier) {
        val isTablet = isTabletDevice()
        // For example, with isMobilePlatform() true and isTabletDevice() false, a 360.dp-wide box
        // is compact and a 700.dp-wide one is not. Whenever isMobilePlatform() returns false the
        // regular tier is used at any width.
        val isCompactDevice = isMobilePlatform() && !isTablet && maxWidth < 600.dp

        // Each compact size is exactly half the regular one: 24 vs 48, 7 vs 14, 10 vs 20 and 3.5
        // vs 7. The corner radius is always half the track height, so both track ends come out as
        // full semicircles.
        val sliderHeight = if (isCompactDevice) 24.dp else 48.dp
        val trackHeight = if (isCompactDevice) 7.dp else 14.dp
        val thumbSize = if (isCompactDevice) DpSize(10.dp, 10.dp) else DpSize(20.dp, 20.dp)
        val cornerSize = if (isCompactDevice) 3.5.dp else 7.dp
        // Compact layouts drop the minimum interactive size padding
        val minTouchSize = if (isCompactDevice) 0.dp else 48.dp

        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides minTouchSize
        ) {
            // This material3 takes the value and range through a SliderState.
            val sliderState = remember(valueRange) { SliderState(value, 0, valueRange) }
            // The state is keyed only on valueRange, so it survives value changes and is rebuilt
            // only when the range changes. This assignment pushes a value changed by the caller
            // into the existing state; without it the thumb would keep its old position.
            sliderState.value = value
            Slider(
                state = sliderState,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sliderHeight),
                onValueChangeFinished = onValueChangeFinished,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFF1E293B),
                    activeTrackColor = Color(0xFF1E293B),
                    inactiveTrackColor = Color(0xFF0F172A),
                ),
                track = { sliderState ->
                    val fraction = sliderState.coercedValueAsFraction

                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(trackHeight)
                            .border(
                                width = 1.dp,
                                color = Color.White.copy(alpha = 0.2f),
                                shape = RoundedCornerShape(cornerSize),
                            )
                            .clip(RoundedCornerShape(cornerSize)),
                        onDraw = remember(fraction) {
                            {
                                // Both rects are square-cornered; the rounded clip above gives
                                // them their shape. This first one fills the whole canvas as the
                                // unfilled background.
                                drawRoundRect(
                                    color = Color(0xFF0F172A),
                                    size = size,
                                )

                                // Drawn over the background from the left edge, e.g. a 200px-wide
                                // track at fraction 0.25 gets a 50px filled part.
                                drawRoundRect(
                                    color = Color(0xFF1E293B),
                                    size = Size(size.width * fraction, size.height),
                                )
                            }
                        },
                    )
                },
                thumb = {
                    val iteractionSource = remember {
                        MutableInteractionSource()
                    }
                    SliderDefaults.Thumb(
                        interactionSource = iteractionSource,
                        modifier = Modifier.border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.2f),
                            shape = CircleShape
                        ),
                        colors = SliderDefaults.colors(
                            thumbColor = Color(0xFF1E293B),
                        ),
                        thumbSize = thumbSize,
                    )
                },
            )
        }
    }
}
