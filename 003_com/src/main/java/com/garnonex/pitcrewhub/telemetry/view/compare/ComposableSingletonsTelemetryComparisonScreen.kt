/*
 * Keeps seventeen fixed composable lambdas for the comparison screen. Eight draw icons (delete,
 * configure, remove, reset, and two copies each of back and home). Nine draw text: labels, arrow
 * glyphs and empty-state messages. Each one is created once by composableLambdaInstance under its
 * own integer key and read through an internal getter, so every read returns the same instance and
 * a comparison with the previous value finds it unchanged. Each body checks the changed bits
 * through shouldExecute, emits one Icon or Text inside an optional trace section, or otherwise
 * skips to the end of its group. Only one of them also takes a RowScope receiver.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared, constant composable lambdas used by the telemetry comparison screen.
 */
@OptIn(ComposeCompilerApi::class)
object `ComposableSingletons$TelemetryComparisonScreenKt` {
    /**
     * Red Delete icon sized to 14 dp. Modifier.size sets width and height together, so it draws as
     * a 14 by 14 dp square instead of the Icon default of 24 dp. The cast at the end narrows the
     * lambda object to the field's function type.
     */
    private var `_lambda$406769534`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 406769534,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            // traceEventStart receives the key, the changed bits and a label string. The matching
            // end call after the Icon is gated by the same check, so a section opened here is
            // closed before the body returns.
            if (isTraceInProgress()) {
                traceEventStart(
                    406769534,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$406769534.<anonymous> (TelemetryComparisonScreen.kt:497)",
                )
            }

            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete Layout",
                tint = Color(0xFFEF4444),
                modifier = Modifier.size(14.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // This branch runs when shouldExecute says no. For example, changed = 6 gives 6 and 3
            // = 2, so the first argument is false, and skipToGroupEnd advances past the stored
            // Icon without drawing it again.
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    /**
     * internal limits the getter to this module, while the private field behind it can be assigned
     * only from inside this object.
     */
    internal val `lambda$406769534`: Function2<Composer, Int, Unit>
        get() = `_lambda$406769534`

    /**
     * White Tune icon labelled Configure Cards, with no size modifier, so it uses the Icon default
     * size. tracked = false fits because the body uses only constants.
     */
    private var `_lambda$1741888065`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1741888065,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1741888065,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1741888065.<anonymous> (TelemetryComparisonScreen.kt:522)",
                )
            }

            Icon(
                imageVector = Icons.Default.Tune,
                contentDescription = "Configure Cards",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1741888065`: Function2<Composer, Int, Unit>
        get() = `_lambda$1741888065`

    /**
     * Bold gray caption at 11 sp. sp units follow the user's font-size setting, unlike the dp
     * sizes on the icons.
     */
    private var `_lambda$357994232`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 357994232,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    357994232,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$357994232.<anonymous> (TelemetryComparisonScreen.kt:535)",
                )
            }

            Text(
                text = "ADD CARD (RIGHT COLUMN)",
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$357994232`: Function2<Composer, Int, Unit>
        get() = `_lambda$357994232`

    /**
     * Empty-state line in light gray at 13 sp. It takes no data, so one shared instance serves
     * wherever it is shown.
     */
    private var `_lambda$-1624072771`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1624072771,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1624072771,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$-1624072771.<anonymous> (TelemetryComparisonScreen.kt:549)",
                )
            }

            Text(text = "All cards are already active", color = Color.LightGray, fontSize = 13.sp)
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1624072771`: Function2<Composer, Int, Unit>
        get() = `_lambda$-1624072771`

    /**
     * Second empty-state message, styled like the previous one but kept under its own key, so the
     * two form separate groups.
     */
    private var `_lambda$1729945062`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1729945062,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1729945062,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1729945062.<anonymous> (TelemetryComparisonScreen.kt:585)",
                )
            }

            Text(text = "No active cards", color = Color.LightGray, fontSize = 13.sp)
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1729945062`: Function2<Composer, Int, Unit>
        get() = `_lambda$1729945062`

    /**
     * Up-arrow glyph drawn as 10 sp white text rather than an icon, so its size follows text
     * settings.
     */
    private var `_lambda$1977323382`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1977323382,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1977323382,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1977323382.<anonymous> (TelemetryComparisonScreen.kt:617)",
                )
            }

            Text(text = "▲", color = Color.White, fontSize = 10.sp)
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1977323382`: Function2<Composer, Int, Unit>
        get() = `_lambda$1977323382`

    /**
     * Down-arrow counterpart of the previous lambda, differing only in the character and the key.
     */
    private var `_lambda$-1920881953`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1920881953,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1920881953,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$-1920881953.<anonymous> (TelemetryComparisonScreen.kt:631)",
                )
            }

            Text(text = "▼", color = Color.White, fontSize = 10.sp)
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1920881953`: Function2<Composer, Int, Unit>
        get() = `_lambda$-1920881953`

    /**
     * Close icon used as a Remove action, red and 12 dp. It shares its tint value with the Delete
     * icon and is the smallest icon in this object.
     */
    private var `_lambda$1035003505`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1035003505,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1035003505,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1035003505.<anonymous> (TelemetryComparisonScreen.kt:642)",
                )
            }

            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove",
                tint = Color(0xFFEF4444),
                modifier = Modifier.size(12.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1035003505`: Function2<Composer, Int, Unit>
        get() = `_lambda$1035003505`

    /**
     * Text-only Reset to Default label at 13 sp in a custom color, unlike the Replay icon further
     * down, which carries the Reset description.
     */
    private var `_lambda$1307591296`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1307591296,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1307591296,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1307591296.<anonymous> (TelemetryComparisonScreen.kt:660)",
                )
            }

            Text(
                text = "Reset to Default",
                color = Color(0xFF38BDF8),
                fontSize = 13.sp,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1307591296`: Function2<Composer, Int, Unit>
        get() = `_lambda$1307591296`

    /**
     * White Back arrow. Icons.Default resolves to the filled ArrowBack.
     */
    private var `_lambda$101622222`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 101622222,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    101622222,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$101622222.<anonymous> (TelemetryComparisonScreen.kt:723)",
                )
            }

            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$101622222`: Function2<Composer, Int, Unit>
        get() = `_lambda$101622222`

    /**
     * White Home icon. Go to Home is what accessibility services announce for it.
     */
    private var `_lambda$-367127383`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -367127383,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -367127383,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$-367127383.<anonymous> (TelemetryComparisonScreen.kt:730)",
                )
            }

            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "Go to Home",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-367127383`: Function2<Composer, Int, Unit>
        get() = `_lambda$-367127383`

    /**
     * Same Back icon as lambda$101622222, but held as a separate instance with a different key, so
     * the two do not share a group.
     */
    private var `_lambda$1857302740`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1857302740,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1857302740,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1857302740.<anonymous> (TelemetryComparisonScreen.kt:796)",
                )
            }

            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1857302740`: Function2<Composer, Int, Unit>
        get() = `_lambda$1857302740`

    /**
     * Duplicates the Home icon of lambda$-367127383 under its own key, in the same way as the Back
     * pair.
     */
    private var `_lambda$1809970969`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1809970969,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1809970969,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1809970969.<anonymous> (TelemetryComparisonScreen.kt:803)",
                )
            }

            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "Go to Home",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$1809970969`: Function2<Composer, Int, Unit>
        get() = `_lambda$1809970969`

    /**
     * The only lambda here with a RowScope receiver, which matches row-scoped content slots such
     * as button content. rowScope itself is not used in the body.
     */
    private var `_lambda$1625492228`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1625492228,
        tracked = false,
    ) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1625492228,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1625492228.<anonymous> (TelemetryComparisonScreen.kt:983)",
                )
            }

            // Cancel is gray but sets no fontSize, so its size comes from the enclosing text
            // style.
            Text(
                text = "Cancel",
                color = Color.Gray,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // The mask is 0x11 because of the extra parameter. changed = 0x10 yields 0x10 and can
            // skip, while changed = 0x01 yields 0x01 and runs the body.
            composer.skipToGroupEnd()
        }

    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1625492228`: Function3<RowScope, Composer, Int, Unit>
        get() = `_lambda$1625492228`

    /**
     * This label sets neither color nor size, so both fall back to the surrounding text style and
     * content color, and the enclosing component decides how it looks.
     */
    private var `_lambda$-69761234`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -69761234,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -69761234,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$-69761234.<anonymous> (TelemetryComparisonScreen.kt:878)",
                )
            }

            Text(text = "Layout Name (e.g., Tires & Steering, Coaching)")
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-69761234`: Function2<Composer, Int, Unit>
        get() = `_lambda$-69761234`

    /**
     * This string is only displayed text. Nothing in this lambda counts characters or limits
     * input.
     */
    private var `_lambda$-468474001`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -468474001,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -468474001,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$-468474001.<anonymous> (TelemetryComparisonScreen.kt:879)",
                )
            }

            Text(text = "Max 24 characters")
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-468474001`: Function2<Composer, Int, Unit>
        get() = `_lambda$-468474001`

    /**
     * White Replay icon at 18 dp, between the 12 and 14 dp icons above and the 24 dp default. Its
     * content description is Reset.
     */
    private var `_lambda$1750164081`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1750164081,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1750164081,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$TelemetryComparisonScreenKt.lambda\$1750164081.<anonymous> (TelemetryComparisonScreen.kt:1041)",
                )
            }

            Icon(
                imageVector = Icons.Default.Replay,
                contentDescription = "Reset",
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    /**
     * Like every other getter here, it returns the same instance on each read, because the field
     * is set once when the object is initialized.
     */
    internal val `lambda$1750164081`: Function2<Composer, Int, Unit>
        get() = `_lambda$1750164081`

}
