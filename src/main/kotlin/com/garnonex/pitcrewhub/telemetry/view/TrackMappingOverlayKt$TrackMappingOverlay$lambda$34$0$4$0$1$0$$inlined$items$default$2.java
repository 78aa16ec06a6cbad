/*
 * Turns an item-to-key function into an index-to-key function over a fixed list. The boxed invoke
 * unwraps the Number index and passes it to the int overload.
 */
package com.garnonex.pitcrewhub.telemetry.view;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Maps a list index to the key of the item at that index. */
public final class TrackMappingOverlayKt$TrackMappingOverlay$lambda$34$0$4$0$1$0$$inlined$items$default$2
        implements Function1 {
    final Function1 $key;
    final List $items;

    public TrackMappingOverlayKt$TrackMappingOverlay$lambda$34$0$4$0$1$0$$inlined$items$default$2(Function1 $key,
            List $items) {
        this.$key = $key;
        this.$items = $items;
    }

    public final Object invoke(int index) {
        // The element is fetched first, so an out-of-range index throws from List.get and $key
        // never runs.
        return this.$key.invoke(this.$items.get(index));
    }

    @Override
    public Object invoke(Object p1) {
        return invoke(((Number) p1).intValue());
    }
}
