/*
 * Shows the current speed as a converted number with its unit label in a dashboard card,
 * optionally topped by the car's maker, country and name and followed by a link that searches for
 * photos of that car. Every font size and spacing is derived from the height the card receives. A
 * composition-local flag switches to a stripped layout with bigger digits and no car details.
 * Clicking the link only records a search URL in remembered state, and the next composition opens
 * it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.openUrl

/**
 * Passing a null carInfo drops the car header and the photo link, leaving only the speed and unit;
 * the raw speed is converted for display by SettingsManager using measurementSystem.
 */
@Composable
fun SpeedCard(
    modifier: Modifier = Modifier,
    speed: Float,
    measurementSystem: MeasurementSystem,
    carInfo: CarInfoEntity? = null
) {
    // Pending URL; opened on the next composition, then cleared
    var urlToOpen by remember { mutableStateOf<String?>(null) }
    
    // Clicks only store the URL; it is opened here on the next composition, and clearing it at
    // once keeps later recompositions from opening it again.
    if (urlToOpen != null) {
        // The non-null assertion relies on the check just above, because the delegated property is
        // read again here.
        openUrl(urlToOpen!!)
        // Writing state during composition schedules one more recomposition, in which the check
        // fails and nothing is opened.
        urlToOpen = null
    }

    DashboardCard(
        modifier = modifier,
        title = "Speed"
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // Worked example: at maxHeight 90 the scale is 0.5 and isSmall is true, so the digits
            // are 36sp, or 62.5sp in UNC mode; at 50 the ratio 0.28 is clamped up to 0.4, and
            // above 900 it stops at 5.0.
            val isUncMode = LocalUncMode.current
            // 2-Tier Scaling
            val isSmall = maxHeight.value < 140f
            // Normalize scale using height 180f as "1.0x" base value.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The car header and the photo link share this condition, so they always appear or
                // disappear together.
                if (!isUncMode && carInfo != null) {
                    val makerText = "${carInfo.makerName} (${carInfo.countryName})"
                    Text(
                        text = makerText,
                        color = Color.LightGray.copy(alpha = 0.8f),
                        fontSize = (11 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = carInfo.name,
                        color = Color.White,
                        fontSize = (13 * scale).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = if(isSmall) 2.dp else 8.dp)
                    )
                    // Reduced Spacer scaling slightly for small cards
                    Spacer(modifier = Modifier.height((if (isSmall) 2f * scale else 4f * scale).dp))
                }
                // The accent colour is shared by the speed digits and the photo link, so both
                // follow the dashboard theme together.
                val colors = LocalDashboardColors.current
                // Larger speed digits in UNC mode, scaled by card size
                val speedVal = if (isUncMode) (125 * scale).sp else (72 * scale).sp
                
                // No rounding or formatting happens here; the text is whatever toString gives for
                // the value returned by getSpeedValue.
                Text(
                    text = SettingsManager.getSpeedValue(speed, measurementSystem).toString(),
                    color = colors.accentColor,
                    fontSize = speedVal,
                    fontWeight = FontWeight.Black
                )
                // In UNC mode the unit label grows from 16 to 24 units before scaling and turns
                // bold, so it stays in proportion to the enlarged digits.
                Text(
                    text = SettingsManager.getSpeedUnit(measurementSystem),
                    color = colors.unitTextColor,
                    fontSize = (if (isUncMode) 24 * scale else 16 * scale).sp,
                    fontWeight = if (isUncMode) FontWeight.Bold else FontWeight.Normal
                )
                
                // This repeats the header's condition, so the link appears only when the car
                // details are shown.
                if (!isUncMode && carInfo != null) {
                    Spacer(modifier = Modifier.height((if (isSmall) 2f * scale else 6f * scale).dp))
                    
                    // The fully qualified name refers to the same Material 3 Text that is imported
                    // above.
                    androidx.compose.material3.Text(
                        text = "View Photos ↗",
                        color = colors.accentColor,
                        fontSize = (11 * scale).sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { 
                                // The query is a fixed prefix followed by the maker and car names,
                                // separated by spaces.
                                val query = "Gran Turismo 7 ${carInfo.makerName} ${carInfo.name}"
                                // Spaces become '+' and reserved characters are percent-encoded so
                                // the whole query fits in the single q parameter.
                                val encoded = java.net.URLEncoder.encode(query, "UTF-8")
                                // tbm=isch requests Google's image results instead of ordinary web
                                // results.
                                val googleUrl = "https://www.google.com/search?q=$encoded&tbm=isch"
                                
                                // Setting state triggers recomposition, which performs the open
                                // above.
                                urlToOpen = googleUrl
                            }
                    )
                }
            }
        }
    }
}
