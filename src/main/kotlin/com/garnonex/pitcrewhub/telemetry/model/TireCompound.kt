package com.garnonex.pitcrewhub.telemetry.model

import androidx.compose.ui.graphics.Color

/**
 * Codes must stay unique regardless of case, because fromCode returns the first match.
 */
enum class TireCompound(
    val code: String,
    val fullName: String,
    val category: TireCategory,
    val badgeBgColor: Color, // Badge background color
    val badgeTextColor: Color // Badge text color
) {
    // Racing Category
    RACING_SOFT("RS", "Racing Soft", TireCategory.RACING, Color(0xFFEF4444), Color.White),
    RACING_MEDIUM("RM", "Racing Medium", TireCategory.RACING, Color(0xFFF59E0B), Color.Black),
    RACING_HARD("RH", "Racing Hard", TireCategory.RACING, Color(0xFFE2E8F0), Color(0xFF0F172A)),

    // Wet Category
    INTERMEDIATE("IM", "Intermediate", TireCategory.WET, Color(0xFF10B981), Color.White),
    HEAVY_WET("W", "Heavy Wet", TireCategory.WET, Color(0xFF3B82F6), Color.White),

    // Sports Category
    SPORTS_SOFT("SS", "Sports Soft", TireCategory.SPORTS, Color(0xFFF97316), Color.White),
    SPORTS_MEDIUM("SM", "Sports Medium", TireCategory.SPORTS, Color(0xFFFBBF24), Color.Black),
    SPORTS_HARD("SH", "Sports Hard", TireCategory.SPORTS, Color(0xFF94A3B8), Color(0xFF0F172A)),

    // Comfort Category
    COMFORT_SOFT("CS", "Comfort Soft", TireCategory.COMFORT, Color(0xFF06B6D4), Color.White),
    COMFORT_MEDIUM("CM", "Comfort Medium", TireCategory.COMFORT, Color(0xFF38BDF8), Color(0xFF0F172A)),
    COMFORT_HARD("CH", "Comfort Hard", TireCategory.COMFORT, Color(0xFF64748B), Color.White),

    // Off-Road
    DIRT("D", "Dirt Tires", TireCategory.OFFROAD, Color(0xFF8D6E63), Color.White),
    SNOW("S", "Snow Tires", TireCategory.OFFROAD, Color(0xFF7DD3FC), Color(0xFF0F172A));

    companion object {
        fun fromCode(code: String?): TireCompound? {
            // A null, empty or whitespace-only code gives null without searching.
            if (code == null || code.isBlank()) return null
            // Only the input is trimmed. For example, " rs " matches RACING_SOFT.
            return entries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }
        }

        // Gr.1 - Gr.4 (Race Car) Auto-Detection Helper
        fun isGrRaceCar(carName: String): Boolean {
            val clean = carName.trim()
            // Exclude Road Cars
            if (clean.contains("Road Car", ignoreCase = true)) return false
            
            // Match "Gr.1" or "Gr1" as whole tokens to avoid matching random words like "Graphic"
            val grRaceRegex = Regex("(?:^|[^a-zA-Z0-9])(?:Gr\\.[1-4]|Gr[1-4])(?:$|[^a-zA-Z0-9])", RegexOption.IGNORE_CASE)
            return grRaceRegex.containsMatchIn(clean)
        }

        // Gr.B (Rally Car) Auto-Detection Helper
        fun isGrBRallyCar(carName: String): Boolean {
            val clean = carName.trim()
            if (clean.contains("Road Car", ignoreCase = true)) return false
            
            val grBRegex = Regex("(?:^|[^a-zA-Z0-9])(?:Gr\\.B|GrB)(?:$|[^a-zA-Z0-9])", RegexOption.IGNORE_CASE)
            return grBRegex.containsMatchIn(clean)
        }

        // Gets the list of tires available to the user based on the vehicle name
        fun getAvailableTires(carName: String): List<TireCompound> {
            // Gr.B is tested first, so a name carrying both a Gr.B and a Gr.1-4 tag gets the rally
            // list.
            return if (isGrBRallyCar(carName)) {
                // Rally Cars: Allow Racing Slicks, Wet, Dirt, and Snow
                listOf(
                    RACING_SOFT, RACING_MEDIUM, RACING_HARD,
                    INTERMEDIATE, HEAVY_WET,
                    DIRT, SNOW
                )
            } else if (isGrRaceCar(carName)) {
                // Asphalt Race Cars: Allow Racing Slicks and Wet weather tires only
                listOf(
                    RACING_SOFT, RACING_MEDIUM, RACING_HARD,
                    INTERMEDIATE, HEAVY_WET
                )
            } else {
                // Road Cars or unknown models: Allow all tires from all categories
                entries.toList()
            }
        }
    }
}
