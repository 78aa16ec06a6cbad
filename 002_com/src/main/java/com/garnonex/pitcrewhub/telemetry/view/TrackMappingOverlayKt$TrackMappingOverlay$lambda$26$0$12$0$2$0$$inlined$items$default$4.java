/*
 * Renders one row of a lazy track list. Given the row index, it fetches the TrackMetadata from
 * items and builds a full-width card with 4 dp vertical padding. The card gets a click handler and
 * a color chosen by whether its id matches the track held in selectedTrackState. The handler
 * combines the track with the shared selectedTrackState and expandedState, and the composer caches
 * it so recompositions reuse it until the track changes. The boxed four-argument invoke unwraps
 * the index and change flags, then calls the typed composable invoke.
 */
package com.garnonex.pitcrewhub.telemetry.view;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.CardDefaults;
import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.Dp;

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

/** List item showing a track as a card; clicking it selects the track. */
public final class TrackMappingOverlayKt$TrackMappingOverlay$lambda$26$0$12$0$2$0$$inlined$items$default$4
        implements Function4 {
    /**
     * Lookup list for the row index; List.get throws for an index outside 0..size-1.
     */
    final List items;
    final MutableState selectedTrackState;
    /**
     * Only passed on to the click handler; this row never reads it itself.
     */
    final MutableState expandedState;

    public TrackMappingOverlayKt$TrackMappingOverlay$lambda$26$0$12$0$2$0$$inlined$items$default$4(List items,
            MutableState selectedTrackState, MutableState expandedState) {
        this.items = items;
        this.selectedTrackState = selectedTrackState;
        this.expandedState = expandedState;
    }

    @Composable
    public final void invoke(LazyItemScope $this$items, int index, Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int $dirty = $changed;
        // When the caller leaves bits 0x6 at 0, the composer is asked whether the scope changed,
        // recording 0x4 for changed or 0x2 for same.
        if (($changed & 0x6) == 0) {
            $dirty |= $composer.changed($this$items) ? 0x4 : 0x2;
        }
        // Same scheme for index in bits 0x30: 0x20 means changed, 0x10 means same.
        if (($changed & 0x30) == 0) {
            $dirty |= $composer.changed(index) ? 0x20 : 0x10;
        }
        // The body is skipped through skipToGroupEnd only when the masked bits equal exactly 0x92,
        // which requires both "same" markers (0x2 and 0x10) plus 0x80.
        if ($composer.shouldExecute(($dirty & 0x93) != 0x92, $dirty & 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, $dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            TrackMetadata track = (TrackMetadata) items.get(index);
            int itemChanged = $dirty & 0xE;
            // Must be closed by endReplaceGroup on this same path, or the composer's group
            // structure no longer matches.
            $composer.startReplaceGroup(-1506830439);
            ComposerKt.sourceInformation($composer,
                    "CN(track)*210@11380L182,214@11626L104,215@11769L2195,206@11129L2835:TrackMappingOverlay.kt#wiezdg");
            Modifier cardModifier = PaddingKt.padding_VpY3zN4$default(
                    SizeKt.fillMaxWidth$default(Modifier.Companion, 0.0F, 1, null),
                    0.0F, Dp.constructor_impl(4.0F), 1, null);
            ComposerKt.sourceInformationMarkerStart($composer, -464244051,
                    "CC(remember):TrackMappingOverlay.kt#9igjgp");
            // itemChanged keeps only bits 0xE, so its 0x70 and 0x30 parts are 0; 0 ^ 0x30 = 48 >
            // 32, so the value comes down to $composer.changed(track).
            boolean invalid = (itemChanged & 0x70 ^ 0x30) > 32 && $composer.changed(track)
                    || (itemChanged & 0x30) == 32;
            Object rememberedValue = $composer.rememberedValue();
            Object cached;
            // Empty marks a slot never written, so the first composition builds the handler even
            // when the track is unchanged.
            if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                cached = new TrackMappingOverlayKt$TrackMappingOverlay$2$1$8$1$3$1$1$1$1(track,
                        selectedTrackState, expandedState);
                // Stores the new handler so the next recomposition with the same track reuses this
                // instance instead of rebuilding it.
                $composer.updateRememberedValue(cached);
            } else {
                cached = rememberedValue;
            }
            Function0 trackSelectAction = (Function0) cached;
            ComposerKt.sourceInformationMarkerEnd($composer);
            Modifier cardModifierWithClick = ClickableKt.clickable_oSLSa3U$default(cardModifier, false, null, null,
                    null, trackSelectAction, 15, null);
            TrackMetadata currentSelectedTrack = TrackMappingOverlayKt.TrackMappingOverlay$lambda$4(selectedTrackState);
            // The card takes the first color when the ids differ and the second when this row's
            // track is the selected one. With no selection the left id is null, which matches only
            // a track whose own id is null.
            CardKt.Card(cardModifierWithClick, null,
                    CardDefaults.INSTANCE.cardColors_ro_MJ88(
                            !Intrinsics.areEqual(currentSelectedTrack != null ? currentSelectedTrack.getId() : null,
                                    track.getId()) ? ColorKt.Color(4280166715L) : ColorKt.Color(4278995566L),
                            0L, 0L, 0L, $composer, CardDefaults.$stable << 12, 14),
                    null, null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(2142285637, true,
                            new TrackMappingOverlayKt$TrackMappingOverlay$2$1$8$1$3$1$1$2(track), $composer, 54),
                    $composer, 196608, 26);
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
        // Unboxes the index and change flags from Number; a non-Number argument throws
        // ClassCastException.
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }
}
