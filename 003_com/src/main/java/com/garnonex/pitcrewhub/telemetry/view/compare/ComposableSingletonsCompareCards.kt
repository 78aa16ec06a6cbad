/*
 * Holds four fixed composable lambdas: the Zoom In, Zoom Out and Close dialog icons, and a bold
 * Close label. Each is built once by composableLambdaInstance under its own integer key and handed
 * out through an internal getter, so callers get the same instance on every recomposition. Every
 * body follows one pattern. It asks shouldExecute whether to run, draws a single Icon or Text
 * inside an optional trace section, and otherwise calls skipToGroupEnd.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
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
 * Shared, constant composable lambdas used by the compare cards.
 */
@OptIn(ComposeCompilerApi::class)
object `ComposableSingletons$CompareCardsKt` {
    /**
     * Draws the white Add icon. tracked = false suits it because the body reads only constants and
     * captures nothing. The trailing cast narrows the returned lambda object to the plain function
     * type stored in the field.
     */
    private var `_lambda$-743889586`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -743889586,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            // The start and end calls are both gated on isTraceInProgress, so a trace section is
            // opened and closed only while a trace is being recorded. The string is only the label
            // given to that section.
            if (isTraceInProgress()) {
                traceEventStart(
                    -743889586,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$CompareCardsKt.lambda\$-743889586.<anonymous> (CompareCards.kt:1078)",
                )
            }

            // contentDescription is the text accessibility services announce for this icon.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "Zoom In",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // This branch runs when shouldExecute returns false. For example, changed = 2 gives 2
            // and 3 = 2, which makes the first argument false. skipToGroupEnd then moves the
            // composer past this group and leaves the icon drawn earlier in place. changed = 0 or
            // 3 passes true instead.
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    /**
     * The backing field is private, so this internal getter is how code elsewhere in the module
     * reaches the lambda.
     */
    internal val `lambda$-743889586`: Function2<Composer, Int, Unit>
        get() = `_lambda$-743889586`

    /**
     * Has the same shape as the Zoom In lambda but draws the Remove icon, labelled Zoom Out.
     */
    private var `_lambda$-1666223305`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1666223305,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1666223305,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$CompareCardsKt.lambda\$-1666223305.<anonymous> (CompareCards.kt:1081)",
                )
            }

            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = "Zoom Out",
                tint = Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-1666223305`: Function2<Composer, Int, Unit>
        get() = `_lambda$-1666223305`

    /**
     * Close icon drawn at 20 dp in a custom tint. Icons.Default is an alias of Icons.Filled.
     */
    private var `_lambda$-971743287`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -971743287,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x3 != 0x2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -971743287,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$CompareCardsKt.lambda\$-971743287.<anonymous> (CompareCards.kt:1641)",
                )
            }

            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close dialog",
                tint = Color(0xFF94A3B8),
                modifier = Modifier.size(20.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }

    } as Function2<Composer, Int, Unit>

    internal val `lambda$-971743287`: Function2<Composer, Int, Unit>
        get() = `_lambda$-971743287`

    /**
     * Also takes a RowScope receiver, so it fits row-scoped content slots such as button content.
     * The body never uses rowScope.
     */
    private var `_lambda$2006204576`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2006204576,
        tracked = false,
    ) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2006204576,
                    changed,
                    -1,
                    "com.garnonex.pitcrewhub.telemetry.view.compare.ComposableSingletons\$CompareCardsKt.lambda\$2006204576.<anonymous> (CompareCards.kt:1982)",
                )
            }

            Text(
                text = "Close",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // With the extra parameter the mask is 0x11 rather than 0x3. changed = 0x10 or 0x12
            // gives 0x10 and can skip, while 0x11 or 0 gives a different value and runs the body.
            composer.skipToGroupEnd()
        }

    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2006204576`: Function3<RowScope, Composer, Int, Unit>
        get() = `_lambda$2006204576`

}
