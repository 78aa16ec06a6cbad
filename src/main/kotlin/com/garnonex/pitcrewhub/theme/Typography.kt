/*
 * Builds the app's type scale from a Montserrat FontFamily made of four bundled font resources,
 * applied to every style of a default Material 3 Typography. It is a composable because Compose
 * resource fonts are loaded inside composition. Nothing is remembered here, so each call builds a
 * new FontFamily and Typography.
 */
package com.garnonex.pitcrewhub.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import fendedex.composeapp.generated.resources.Montserrat_Bold
import fendedex.composeapp.generated.resources.Montserrat_ExtraBold
import fendedex.composeapp.generated.resources.Montserrat_Regular
import fendedex.composeapp.generated.resources.Montserrat_SemiBold
import fendedex.composeapp.generated.resources.Res
import org.jetbrains.compose.resources.Font

/**
 * The app's type scale: Material 3's default sizes in the Montserrat family.
 */
@Composable
fun getAppTypography(): Typography {
    // Only these four weights exist, so a style asking for any other weight gets whichever
    // registered face the font matcher picks.
    val montserrat = FontFamily(
        Font(Res.font.Montserrat_Regular, FontWeight.Normal),
        Font(Res.font.Montserrat_SemiBold, FontWeight.SemiBold),
        Font(Res.font.Montserrat_Bold, FontWeight.Bold),
        Font(Res.font.Montserrat_ExtraBold, FontWeight.ExtraBold)
    )
    // A default Typography() supplies the baseline for all fifteen roles; copy keeps each role's
    // size, weight, line height and letter spacing and replaces only fontFamily.
    val base = Typography()
    // Every role is passed explicitly because any role left out would take the constructor
    // default, which has no Montserrat family.
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = montserrat),
        displayMedium = base.displayMedium.copy(fontFamily = montserrat),
        displaySmall = base.displaySmall.copy(fontFamily = montserrat),
        headlineLarge = base.headlineLarge.copy(fontFamily = montserrat),
        headlineMedium = base.headlineMedium.copy(fontFamily = montserrat),
        headlineSmall = base.headlineSmall.copy(fontFamily = montserrat),
        titleLarge = base.titleLarge.copy(fontFamily = montserrat),
        titleMedium = base.titleMedium.copy(fontFamily = montserrat),
        titleSmall = base.titleSmall.copy(fontFamily = montserrat),
        bodyLarge = base.bodyLarge.copy(fontFamily = montserrat),
        bodyMedium = base.bodyMedium.copy(fontFamily = montserrat),
        bodySmall = base.bodySmall.copy(fontFamily = montserrat),
        labelLarge = base.labelLarge.copy(fontFamily = montserrat),
        labelMedium = base.labelMedium.copy(fontFamily = montserrat),
        labelSmall = base.labelSmall.copy(fontFamily = montserrat)
    )
}
