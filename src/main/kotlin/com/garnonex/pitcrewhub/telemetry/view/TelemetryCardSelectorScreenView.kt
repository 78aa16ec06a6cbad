/*
 * Shows every registered dashboard card in an adaptive grid, grouped under a full-width header for
 * each category. Cards already in activeCardIds are marked with the category's accent colour on
 * the border, the dot and the status line. The screen keeps no state of its own. A tap only passes
 * the card's id to onToggleCard, and the caller decides whether that adds or removes the card. The
 * marks change only when the caller recomposes the screen with a new activeCardIds. The header's
 * two buttons likewise only call onBack and onNavigateToHome.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holder of the fixed back icon, title and home icon content that the header row below draws.
 */
private val Selector = `ComposableSingletons$TelemetryCardSelectorScreenKt`

/**
 * The card picker: every dashboard card by category with its thumbnail; a tap adds the card to the
 * dashboard or takes it off.
 */
@Composable
fun TelemetryCardSelectorScreen(
    activeCardIds: Set<String>,
    onToggleCard: (String) -> Unit,
    onBack: () -> Unit,
    onNavigateToHome: () -> Unit
) {
    // Page background behind both the header row and the grid.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0F19))) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF0F172A)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Selector.backIcon() }
            // Weight 1 lets the title take all the width left between the two icon buttons, which
            // pushes the home button to the right edge.
            Box(Modifier.weight(1f)) { Selector.titleText() }
            IconButton(onClick = onNavigateToHome) { Selector.homeIcon() }
        }
        // Adaptive(220.dp) fits as many columns of at least 220 dp as the width allows, counting
        // the 10 dp spacing. On a 480 dp wide screen, the 12 dp padding on each side leaves 456
        // dp, so (456 + 10) / (220 + 10) gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(220.dp),
            modifier = Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Categories appear in enum declaration order. A category with no registered cards
            // still gets its header, because items(emptyList) adds nothing after it.
            TelemetryCardCategory.entries.forEach { category ->
                val cards = TelemetryCardRegistry.ALL_CARDS.filter { it.category == category }
                // Spanning maxLineSpan puts each category header on a row of its own, so the cards
                // of one category never share a grid row with the cards of the previous category.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(top = 8.dp)) {
                        Text(category.title, color = category.accentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(category.subtitle, color = Color(0xFF94A3B8), fontSize = 11.sp)
                    }
                }
                // No item key is given, so the grid tracks these tiles by position within the
                // category.
                items(cards) { card ->
                    val active = card.id in activeCardIds
                    // The whole tile is the click target. The border, the dot and the status text
                    // all read the same active flag, so they always agree.
                    Column(
                        modifier = Modifier
                            .background(Color(0xFF1E293B), RoundedCornerShape(10.dp))
                            .border(2.dp, if (active) category.accentColor else Color(0xFF334155), RoundedCornerShape(10.dp))
                            .clickable { onToggleCard(card.id) }
                            .padding(8.dp)
                    ) {
                        // The thumbnail gets a fixed 70 dp high slot, which keeps the tiles in a
                        // row the same height whatever the card draws.
                        Box(Modifier.fillMaxWidth().height(70.dp)) { card.thumbnail() }
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                            Text(card.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Box(Modifier.size(10.dp).background(if (active) category.accentColor else Color(0xFF475569), RoundedCornerShape(5.dp)))
                        }
                        // The description is cut at two lines to keep the tile heights even.
                        Text(card.description, color = Color(0xFF94A3B8), fontSize = 11.sp, maxLines = 2)
                        Text(if (active) "On the dashboard" else "Tap to add", color = if (active) category.accentColor else Color(0xFF64748B), fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
