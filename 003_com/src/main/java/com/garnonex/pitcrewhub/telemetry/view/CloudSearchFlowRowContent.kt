/*
 * Draws the chip row at the top of one lap card in the cloud search results. The class implements
 * the composable function type with a FlowRowScope receiver, so an instance can be passed wherever
 * a FlowRow content lambda is expected. Every value it shows is fixed in the constructor and
 * nothing is computed or remembered during composition. The last two chips are left out entirely
 * when their data is absent, so the row can hold three, four or five items.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.TireCompound

/**
 * FlowRow content of a lap card on the cloud search screen.
 *
 * Chips rendered (in slot order):
 *  1. Track name — bold, always present
 *  2. Activity-type badge — TT / Race
 *  3. Patch badge — always present
 *  4. Tire-compound badge — conditional
 *  5. Fuel badge — conditional
 */
private class CloudSearchFlowRowContent(
    private val displayLap: DisplayableCloudLap,
    private val isTt: Boolean,
    private val tireCompound: TireCompound?,
    private val lap: TelemetryLapDto,
    private val fuelDisplay: String?,
    private val resolvedPatch: String
) : @Composable (FlowRowScope.() -> Unit) {

    /**
     * The function type with a receiver compiles to a one-argument invoke, so the FlowRowScope
     * receiver arrives here as an ordinary parameter.
     */
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Restores the scope as receiver so the children are composed as FlowRow items, each
        // wrapping to a new line when the row's width runs out.
        with(scope) {
            // ── 1. Track name ─────────────────────────────────────────────
            Text(
                text = displayLap.trackName,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            // ── 2. Activity-type badge (TT / Race) ────────────────────────
            Box(
                modifier = Modifier
                    .background(
                        if (isTt) Color(0x3338BDF8)
                        else Color(0x33A855F7),
                        RoundedCornerShape(4.dp)
                    )
                    .border(
                        1.dp,
                        if (isTt) Color(0x6638BDF8)
                        else Color(0x66A855F7),
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The text colour has the same RGB value as the background and border above, which
                // differ from it only in a lower alpha byte, so each badge reads as one tinted
                // hue.
                Text(
                    text = if (isTt) "TIME TRIAL" else "RACE",
                    color = if (isTt) Color(0xFF38BDF8) else Color(0xFFA855F7),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // ── 3. Patch badge — always shown ─────────────────────────────
            Box(
                modifier = Modifier
                    .background(Color(0xFF0F172A), RoundedCornerShape(4.dp))
                    .border(1.dp, Color(0xFF475569), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The "Patch" prefix is added here, so callers pass only the resolved value and
                // not a ready label.
                Text(
                    text = "Patch $resolvedPatch",
                    color = Color(0xFF94A3B8),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // ── 4. Tire-compound badge (conditional) ──────────────────────
            if (tireCompound != null || !lap.tireType.isNullOrBlank()) {
                // Shown when there is either a parsed compound or a non-blank raw tire string. The
                // compound's own colours win, and the slate background is used only for the raw
                // fallback.
                Box(
                    modifier = Modifier
                        .background(
                            tireCompound?.badgeBgColor ?: Color(0xFF334155),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The !! is only reached when tireCompound is null, and then the enclosing
                    // condition has already required tireType to be non-blank. For example, a null
                    // compound with tireType " soft " shows "SOFT".
                    Text(
                        text = tireCompound?.code ?: lap.tireType!!.trim().uppercase(),
                        color = tireCompound?.badgeTextColor ?: Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            // ── 5. Fuel badge (conditional) ───────────────────────────────
            if (fuelDisplay != null) {
                // Shown only for a non-null fuel string, which is drawn as given, so any units or
                // formatting must come from the caller.
                Box(
                    modifier = Modifier
                        .background(Color(0x33F59E0B), RoundedCornerShape(4.dp))
                        .border(1.dp, Color(0x66F59E0B), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = fuelDisplay,
                        color = Color(0xFFF59E0B),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
