/*
 * Renders one row of a lazy track list as a full-width line of white text showing the track's long
 * name. The 12 dp vertical padding goes after the click modifier, so the padded area also responds
 * to clicks. The click handler combines the track with the shared selectedTrackState and
 * confirmTrackExpandedState, and the composer caches it so recompositions reuse it until the track
 * changes. The boxed invoke unwraps index and flags, then calls the typed composable invoke.
 */
package com.garnonex.pitcrewhub.telemetry.view;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** List item showing a track's long name; clicking it picks the track for confirmation. */
public final class TrackMappingOverlayKt$TrackMappingOverlay$lambda$34$0$4$0$1$0$$inlined$items$default$4
        implements Function4 {
    final List items;
    final MutableState selectedTrackState;
    /**
     * Only passed on to the click handler; this row does not read either state itself.
     */
    final MutableState confirmTrackExpandedState;

    public TrackMappingOverlayKt$TrackMappingOverlay$lambda$34$0$4$0$1$0$$inlined$items$default$4(List items,
            MutableState selectedTrackState, MutableState confirmTrackExpandedState) {
        this.items = items;
        this.selectedTrackState = selectedTrackState;
        this.confirmTrackExpandedState = confirmTrackExpandedState;
    }

    @Composable
    public final void invoke(LazyItemScope $this$items, int index, Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int $dirty = $changed;
        // Bits 0x6 report whether the scope changed (0x4 changed, 0x2 same); the composer is asked
        // only when the caller left them 0.
        if (($changed & 0x6) == 0) {
            $dirty |= $composer.changed($this$items) ? 0x4 : 0x2;
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 same.
        if (($changed & 0x30) == 0) {
            $dirty |= $composer.changed(index) ? 0x20 : 0x10;
        }
        // Skips to the group end only when the masked bits equal 0x92, including both "same"
        // markers.
        if ($composer.shouldExecute(($dirty & 0x93) != 0x92, $dirty & 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, $dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // An index outside the list throws from List.get before anything is drawn.
            TrackMetadata track = (TrackMetadata) items.get(index);
            int itemChanged = $dirty & 0xE;
            // Paired with endReplaceGroup below; both must run on the executing path.
            $composer.startReplaceGroup(1627700597);
            ComposerKt.sourceInformation($composer,
                    "CN(track)*468@25435L218,463@25090L688:TrackMappingOverlay.kt#wiezdg");
            String nameLong = track.getNameLong();
            long white = Color.Companion.getWhite_0d7_KjU();
            Modifier modifier = SizeKt.fillMaxWidth$default(Modifier.Companion, 0.0F, 1, null);
            ComposerKt.sourceInformationMarkerStart($composer, -778766952,
                    "CC(remember):TrackMappingOverlay.kt#9igjgp");
            // Because itemChanged is masked to 0xE, 0 ^ 0x30 = 48 > 32, so the value reduces to
            // $composer.changed(track).
            boolean invalid = (itemChanged & 0x70 ^ 0x30) > 32 && $composer.changed(track)
                    || (itemChanged & 0x30) == 32;
            Object rememberedValue = $composer.rememberedValue();
            Object cached;
            // An Empty slot means first composition, so the handler is built and stored even if
            // the track did not change.
            if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                cached = new TrackMappingOverlayKt$TrackMappingOverlay$6$1$5$1$2$1$1$1$1(track,
                        selectedTrackState, confirmTrackExpandedState);
                $composer.updateRememberedValue(cached);
            } else {
                cached = rememberedValue;
            }
            Function0 trackConfirmAction = (Function0) cached;
            ComposerKt.sourceInformationMarkerEnd($composer);
            Modifier modifierWithClick = ClickableKt.clickable_oSLSa3U$default(modifier, false, null, null, null,
                    trackConfirmAction, 15, null);
            // Padding wraps modifierWithClick, so the clickable bounds include the 12 dp above and
            // below the text.
            TextKt.Text_Nvy7gAk(nameLong,
                    PaddingKt.padding_VpY3zN4$default(modifierWithClick, 0.0F, Dp.constructor_impl(12.0F), 1, null),
                    white, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    $composer, 384, 0, 262136);
            $composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }
}
