/*
 * Builds parts of the telemetry replay screen's top app bar with Jetpack Compose, plus two small
 * playback event handlers. telemetryReplayBoxContent measures the available space, chooses a
 * compact or a center-aligned bar, and derives the title from the maximized card or the lap's
 * track. The center-aligned bar's navigation slot is drawn by topAppBarNavigationIconCenter as a
 * row holding a back button, an optional home button and a thin divider. maximizedCardId is shared
 * state: it selects the title here and is passed to the back handler, so both react to the same
 * card being maximized. The slider handler pauses playback on the first value change and saves the
 * earlier playing state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.AppBarKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIconKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.AppKt
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.isTabletDevice
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the back button, an optional home button and a short vertical divider in one row, laid out
 * by hand through the composer.
 */
private fun topAppBarNavigationIconCenter(
    onBack: () -> Unit,
    maximizedCardId: MutableState<String?>,
    composer: Composer,
    changed: Int
) {
    ComposerKt.sourceInformation(composer, "C411@21804L7,412@21840L1738:TelemetryReplayScreen.kt#wiezdg")
    // The body runs unless the low two bits of changed equal 2 and the composer permits skipping.
    // In that case skipToGroupEnd below reuses the earlier output.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                960295854, changed, -1,
                "com.garnonex.pitcrewhub.telemetry.view.TelemetryReplayScreen.<anonymous>.<anonymous>.<anonymous> (TelemetryReplayScreen.kt:411)"
            )
        }
        // The home navigation callback comes from a composition local, so a screen higher up
        // decides whether a home button exists.
        val localNavigateToHome: CompositionLocal<(() -> Unit)?> = AppKt.getLocalNavigateToHome()
        val composerIv = composer
        val changedIv = 6
        ComposerKt.sourceInformationMarkerStart(
            composerIv, 2023513938,
            "CC(<get-current>):CompositionLocal.kt#9igjgp"
        )
        // consume reads the local's current value and records a read, so this scope recomposes
        // when that value changes.
        val consumed = composerIv.consume(localNavigateToHome)
        ComposerKt.sourceInformationMarkerEnd(composerIv)
        // A null value means no home destination, and the home button is then left out further
        // down.
        val navigateToHome = consumed as (() -> Unit)?
        val verticalAlignment = Alignment.Companion.CenterVertically
        val composerRow = composer
        val changedRow = 384
        ComposerKt.sourceInformationMarkerStart(
            composerRow, 844473419,
            "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
        )
        val rowModifier: Modifier = Modifier.Companion
        val horizontalArrangement = Arrangement.Start
        // The row places children from the start and centers them vertically, so the icons and the
        // divider share a midline.
        val rowMeasurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(
            horizontalArrangement, verticalAlignment,
            composerRow, (0xe and (changedRow shr 3)) or (0x70 and (changedRow shr 3))
        )
        val rowModifierInner = rowModifier
        val rowMeasurePolicyInner = rowMeasurePolicy
        val composerLayout = composerRow
        val changedLayout = 0x70 and (changedRow shl 3)
        ComposerKt.sourceInformationMarkerStart(
            composerLayout, -1159599143,
            "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh"
        )
        // The composite key hash identifies this position in the composition and is written into
        // the node, which lets saved state be matched back to it.
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composerLayout, 0).toLong().hashCode()
        val localMap: CompositionLocalMap = composerLayout.currentCompositionLocalMap
        val materialized: Modifier = ComposedModifierKt.materializeModifier(composerLayout, rowModifierInner)
        val factory = ComposeUiNode.Companion.Constructor
        val composerNode = composerLayout
        val changedNode = 6 or (0x380 and (changedLayout shl 6))
        ComposerKt.sourceInformationMarkerStart(
            composerNode, -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
        )
        // Layout nodes can only be emitted through an applier; anything else ends in
        // invalidApplier.
        if (composerNode.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        // A node is created on the first composition only. On later passes useNode keeps the
        // existing node, so its state and identity survive recomposition.
        composerNode.startReusableNode()
        if (composerNode.inserting) {
            composerNode.createNode(factory)
        } else {
            composerNode.useNode()
        }
        val updater = Updater.constructor_impl(composerNode)
        val updaterFlags = 0
        // set_impl updates the measure policy, composition locals and modifier only when they
        // differ from what the node holds. The key hash is written once through init_impl.
        Updater.set_impl(updater, rowMeasurePolicyInner, ComposeUiNode.Companion.SetMeasurePolicy)
        Updater.set_impl(updater, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
        Updater.init_impl(updater, compositeKeyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
        Updater.reconcile_impl(updater, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl(updater, materialized, ComposeUiNode.Companion.SetModifier)
        val rowFlags = 0xe and (changedNode shr 6)
        val composerRowScope = composerNode
        ComposerKt.sourceInformationMarkerStart(composerRowScope, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
        val instance = RowScopeInstance.INSTANCE
        val rowContentFlags = 6 or (0x70 and (changedRow shr 6))
        val composerContent = composerRowScope
        val rowScope = instance as RowScope
        ComposerKt.sourceInformationMarkerStart(
            composerContent, -530321445,
            "C415@22076L321,413@21926L656,433@23118L39,434@23190L286,440@23509L39:TelemetryReplayScreen.kt#wiezdg"
        )
        // Shows a hand cursor when a pointer hovers over the button, which matters on desktop and
        // tablet pointers.
        val modifier = PointerIconKt.`pointerHoverIcon$default`(
            Modifier.Companion,
            PointerIcon.Companion.Hand, false, 2, null
        )
        // The click lambda is remembered and rebuilt only when onBack differs from the last
        // composition. Equal input therefore gives IconButton the same instance and avoids
        // needless recomposition.
        ComposerKt.sourceInformationMarkerStart(composerContent, -571292973, "CC(remember):TelemetryReplayScreen.kt#9igjgp")
        val cacheComposer = composerContent
        val invalid = composerContent.changed(onBack)
        val cached = cacheComposer.rememberedValue()
        val function: () -> Unit
        if (!invalid && cached != Composer.Empty) {
            function = cached as () -> Unit
        } else {
            // Clicking calls onBackClicked with both onBack and maximizedCardId, so the handler
            // can act on the maximized card as well as on plain navigation.
            val created: () -> Unit = { onBackClicked(onBack, maximizedCardId) }
            cacheComposer.updateRememberedValue(created)
            function = created
        }
        ComposerKt.sourceInformationMarkerEnd(composerContent)
        // Back button; its icon comes from a shared composable lambda singleton.
        IconButtonKt.IconButton(
            function, modifier, false, null, null, null,
            `ComposableSingletons$TelemetryReplayScreenKt`.INSTANCE.`lambda$_1971971792$composeApp`, composerContent, 1572864, 60
        )
        if (navigateToHome != null) {
            // Each branch opens its own replace group, so switching between having and lacking a
            // home callback replaces this part of the slot table cleanly.
            composerContent.startReplaceGroup(-529611298)
            ComposerKt.sourceInformation(composerContent, "426@22681L370")
            IconButtonKt.IconButton(
                navigateToHome,
                PointerIconKt.`pointerHoverIcon$default`(
                    Modifier.Companion,
                    PointerIcon.Companion.Hand, false, 2, null
                ), false, null, null, null,
                `ComposableSingletons$TelemetryReplayScreenKt`.INSTANCE.`lambda$_1081522293$composeApp`, composerContent, 1572864, 60
            )
            composerContent.endReplaceGroup()
        } else {
            // The empty group keeps the group structure the same size whichever branch runs.
            composerContent.startReplaceGroup(-529222000)
            composerContent.endReplaceGroup()
        }
        // The spacers of 6dp each side frame a 1dp by 18dp divider filled with white at 20% alpha,
        // which separates the navigation icons from the title.
        val spacerModifier: Modifier = Modifier.Companion
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(spacerModifier, 6.dp), composerContent, 6)
        val barModifier: Modifier = Modifier.Companion
        val barWidthModifier = SizeKt.width_3ABfNKs(barModifier, 1.dp)
        BoxKt.Box(
            BackgroundKt.`background_bw27NRU$default`(
                SizeKt.height_3ABfNKs(barWidthModifier, 18.dp),
                Color.`copy_wmQWz5c$default`(Color.White, 0.2f, 0.0f, 0.0f, 0.0f, 14, null),
                null, 2, null
            ), composerContent, 6
        )
        val endSpacerModifier: Modifier = Modifier.Companion
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(endSpacerModifier, 6.dp), composerContent, 6)
        ComposerKt.sourceInformationMarkerEnd(composerContent)
        ComposerKt.sourceInformationMarkerEnd(composerRowScope)
        composerNode.endNode()
        ComposerKt.sourceInformationMarkerEnd(composerNode)
        ComposerKt.sourceInformationMarkerEnd(composerLayout)
        ComposerKt.sourceInformationMarkerEnd(composerRow)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Lays out the replay screen's top app bar inside a BoxWithConstraints, choosing its variant from
 * the measured maximum size.
 */
private fun telemetryReplayBoxContent(
    allPossibleReplayCards: List<Pair<String, String>>,
    lap: SavedLapEntity,
    maximizedCardId: MutableState<String?>,
    showLayoutMenu: MutableState<Boolean>,
    activeCards: SnapshotStateList<*>,
    isTabletLayout: Boolean,
    coroutineScope: CoroutineScope,
    formattedLapTime: String,
    onBack: () -> Unit,
    boxWithConstraintsScope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int
) {
    ComposerKt.sourceInformation(composer, "C189@8344L9068:TelemetryReplayScreen.kt#wiezdg")
    // dirty starts from the caller's flags. When the caller left the scope bits unset, the scope
    // is compared here and marked changed (4) or unchanged (2).
    var dirty = changed
    if ((changed and 6) == 0) {
        dirty = dirty or (if (composer.changed(boxWithConstraintsScope)) 4 else 2)
    }
    // The whole bar is skipped only when nothing relevant changed and skipping is allowed.
    if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1959087453, dirty, -1,
                "com.garnonex.pitcrewhub.telemetry.view.TelemetryReplayScreen.<anonymous>.<anonymous> (TelemetryReplayScreen.kt:185)"
            )
        }
        val isTablet = isTabletDevice()
        // Phones (not tablets) narrower than 400dp or shorter than 900dp get the compact top app bar.
        val isSmallMobile: Boolean = if (isMobilePlatform() && !isTablet) {
            // For example, a phone at 420dp by 850dp passes the width test but fails the height
            // test, so it gets the compact bar. At 420dp by 950dp it gets the center-aligned bar.
            // At 380dp wide the height is never checked. Tablets and non-mobile platforms always
            // take the false branch.
            if (boxWithConstraintsScope.maxWidth >= 400.dp) {
                boxWithConstraintsScope.maxHeight < 900.dp
            } else {
                true
            }
        } else {
            false
        }
        // The actions lambda is built once and handed to both bar variants, so the layout menu and
        // card controls behave the same whichever bar is shown.
        val replayActions = ComposableLambdaKt.rememberComposableLambda(
            -726288535, true,
            { given0: Any?, given1: Any?, given2: Any? ->
                replayActionsContent(
                    maximizedCardId, showLayoutMenu, isTablet, allPossibleReplayCards, activeCards,
                    isTabletLayout, coroutineScope, given0 as RowScope, given1 as Composer, given2 as Int
                )
            },
            composer, 54
        ) as (RowScope, Composer, Int) -> Unit
        // The maximized id is looked up among (id, name) pairs. If an id is set but no pair
        // matches, the fallback label is used instead of null, so the maximized form of the title
        // still appears.
        val maximizedCardName: String? = if (maximizedCardId.value != null) {
            val pair = allPossibleReplayCards.firstOrNull { it.first == maximizedCardId.value }
            pair?.second ?: "Maximized View"
        } else {
            null
        }
        // For example, id "speed" with the pair ("speed", "Speed") gives "Replay - Speed". With no
        // maximized card the title becomes "Replay: " followed by the lap's track name.
        val screenTitle = if (maximizedCardName != null) "Replay - $maximizedCardName"
        else "Replay: " + lap.trackName
        if (isSmallMobile) {
            // The two variants use distinct replace group keys, so changing size across the
            // threshold swaps the whole bar rather than updating one in place.
            composer.startReplaceGroup(1146051353)
            ComposerKt.sourceInformation(composer, "338@17856L788,354@18687L1871,388@20660L105,337@17813L2974")
            // The compact bar takes a title composable that also receives the lap and formatted
            // lap time, plus its own navigation icon.
            AppBarKt.TopAppBar_GHTll3U(
                ComposableLambdaKt.rememberComposableLambda(
                    -1721412486, true,
                    { given0: Any?, given1: Any? ->
                        smallTopAppBarTitle(screenTitle, lap, formattedLapTime, given0 as Composer, given1 as Int)
                    },
                    composer, 54
                ) as (Composer, Int) -> Unit, null,
                ComposableLambdaKt.rememberComposableLambda(
                    -1824708680, true,
                    { given0: Any?, given1: Any? ->
                        smallTopAppBarNavigationIcon(onBack, maximizedCardId, given0 as Composer, given1 as Int)
                    },
                    composer, 54
                ) as (Composer, Int) -> Unit,
                replayActions,
                0.0f, null,
                TopAppBarDefaults.topAppBarColors_5tl4gsc(
                    ColorKt.Color(4280166715L), 0L, 0L, 0L, 0L,
                    0L, composer, 6 or (TopAppBarDefaults.`$stable` shl 18), 62
                ),
                null, composer, 3462, 178
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1149048402)
            ComposerKt.sourceInformation(composer, "394@20889L801,410@21733L1871,444@23706L118,393@20833L3013")
            // The center-aligned bar gets the same container color as the compact one, and its
            // navigation slot is topAppBarNavigationIconCenter above.
            AppBarKt.CenterAlignedTopAppBar_GHTll3U(
                ComposableLambdaKt.rememberComposableLambda(
                    -1491035732, true,
                    { given0: Any?, given1: Any? ->
                        centerTopAppBarTitle(screenTitle, lap, formattedLapTime, given0 as Composer, given1 as Int)
                    },
                    composer, 54
                ) as (Composer, Int) -> Unit, null,
                ComposableLambdaKt.rememberComposableLambda(
                    960295854, true,
                    { given0: Any?, given1: Any? ->
                        topAppBarNavigationIconCenter(onBack, maximizedCardId, given0 as Composer, given1 as Int)
                    },
                    composer, 54
                ) as (Composer, Int) -> Unit,
                replayActions,
                0.0f, null,
                TopAppBarDefaults.centerAlignedTopAppBarColors_zjMxDiM(
                    ColorKt.Color(4280166715L), 0L,
                    0L, 0L, 0L, composer, 6 or (TopAppBarDefaults.`$stable` shl 15), 30
                ),
                null, composer, 3462, 178
            )
            composer.endReplaceGroup()
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Forwards the chosen speed to setPlaybackSpeed, keeping the argument order that setPlaybackSpeed
 * expects.
 */
private fun playbackSpeedChange(speed: Float, playbackSpeed: MutableState<Float>) {
    setPlaybackSpeed(playbackSpeed, speed)
}

/**
 * Handles a slider value change, pausing playback while the thumb is moved and keeping the earlier
 * playing state for later.
 */
private fun sliderValueChanged(
    sliderPositionIndex: MutableState<Float>,
    isPlaying: MutableState<Boolean>,
    wasPlayingBeforeDrag: MutableState<Boolean>,
    value: Float
) {
    // A null position means no drag was in progress: remember the playing state and pause.
    val wasDragged = sliderPositionIndex(sliderPositionIndex) == null
    // Only the first event of a drag saves isPlaying, before it is set to false. That way the
    // saved value reflects playback before the drag and not the pause applied here.
    if (wasDragged) {
        setWasPlayingBeforeDrag(wasPlayingBeforeDrag, isPlaying(isPlaying))
        setIsPlaying(isPlaying, false)
    }
    // Storing the value makes the position non-null, so the following events of the same drag skip
    // the save-and-pause step.
    setSliderPositionIndex(sliderPositionIndex, value)
}
