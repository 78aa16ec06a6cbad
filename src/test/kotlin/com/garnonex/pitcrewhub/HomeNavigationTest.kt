/*
 * Tests Home's navigation by composing HomeScreen headless in an ImageComposeScene, finding a
 * clickable card by its text in the semantics tree and invoking its click action. The texts and
 * renderUntilShown helpers flatten the visible text of the semantics tree. renderUntilShown keeps
 * rendering frames until a given text appears or ten seconds pass. The Pro gate test calls
 * navigateFromHome directly with plain state holders, so that test composes nothing.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The texts of a node and its descendants, in order. */
internal fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

/** Renders [scene] until the screen shows [text] (10 s at most), and returns what it shows. */
internal fun renderUntilShown(scene: ImageComposeScene, text: String): List<String> {
    // render gets the time elapsed since this start, so the scene's clock begins at zero.
    val start = System.nanoTime()
    var texts = emptyList<String>()
    // 10_000_000_000 ns is 10 s. The loop stops as soon as text is among the collected texts, so
    // the result is either the first frame that shows it or the last frame before the time runs
    // out.
    while (text !in texts && System.nanoTime() - start < 10_000_000_000L) {
        scene.render(System.nanoTime() - start)
        // The pause gives work outside the frame clock time to finish between frames.
        Thread.sleep(20)
        texts = scene.semanticsOwners.flatMap { it.rootSemanticsNode.texts() }
    }
    return texts
}

/**
 * Home's cards: a Discord-only card sends a guest to the "Discord Login Required" dialog, and the
 * Pro gate that navigateFromHome applies.
 */
class HomeNavigationTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun scratchHome() {
            // A user.home that already contains pitcrewhub-test is kept, so classes that use this
            // same check share one scratch folder.
            if (!System.getProperty("user.home").contains("pitcrewhub-test")) {
                System.setProperty("user.home", Files.createTempDirectory("pitcrewhub-test").toString())
            }
        }
    }

    /**
     * A node matches only if it carries exactly this text and has a click action. Otherwise the
     * search goes on into its children, depth first, and returns the first match.
     */
    private fun SemanticsNode.find(text: String): SemanticsNode? =
        if (config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && config.contains(SemanticsActions.OnClick)) this
        else children.firstNotNullOfOrNull { it.find(text) }

    /** Shows Home, clicks the card titled [card], and returns where it navigated and what the screen shows. */
    private fun clickHomeCard(card: String): Pair<AppScreen?, List<String>> {
        var navigatedTo: AppScreen? = null
        val telemetry = GT7TelemetryService("127.0.0.1")
        val scene = ImageComposeScene(1280, 840) {
            HomeScreen(telemetry, onNavigate = { screen, _, _ -> navigatedTo = screen }, onLogout = {}, onNavigateToProfile = {})
        }
        try {
            // Unlike renderUntilShown, this passes the absolute nanoTime to render.
            val frames = { n: Int -> repeat(n) { scene.render(System.nanoTime()); Thread.sleep(20) } }
            frames(50) // the screen reads the stored session first
            val root = scene.semanticsOwners.first().rootSemanticsNode
            val node = root.find(card) ?: error("no card $card")
            // Invokes the card's semantics click action directly, as a tap would. The !! fails the
            // test if the action carries no lambda.
            node.config[SemanticsActions.OnClick].action!!.invoke()
            frames(10)
            return navigatedTo to scene.semanticsOwners.flatMap { it.rootSemanticsNode.texts() }
        } finally {
            // Closing the scene in finally releases it even when the card is not found and error
            // throws.
            scene.close()
        }
    }

    @Test
    fun guestGetsDiscordDialogForDiscordCard() {
        // The stored session outlives each test, so it is cleared before the guest session is
        // saved.
        runBlocking { clearSession(); saveGuestSession("Guest") }
        val (navigatedTo, texts) = clickHomeCard("Share on Discord")
        assertEquals(null, navigatedTo)
        assertTrue("Discord Login Required" in texts)
    }

    @Test
    fun signedInUserOpensTheDiscordCardsScreen() {
        runBlocking { clearSession(); saveSession("token-2", "racer", "", null, null) }
        val (navigatedTo, texts) = clickHomeCard("Share on Discord")
        assertEquals(AppScreen.GtStats, navigatedTo)
        assertFalse("Discord Login Required" in texts)
    }

    @Test
    fun proGateShowsDialogAndDropsNavigationWhileChecking() {
        // Unconfined runs whatever navigateFromHome launches on the calling thread right away, at
        // least up to its first suspension, so the assertions can see its effects.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val screen = mutableStateOf(AppScreen.Home)
        val dialog = mutableStateOf(false)
        val share = mutableStateOf(false)
        fun go(target: AppScreen, checking: Boolean, pro: Boolean, startShare: Boolean = false) = navigateFromHome(
            scope, share, mutableStateOf(checking), mutableStateOf(pro), dialog, SonyAuthService(), screen, target, startShare, false
        )
        go(AppScreen.ReferenceLap, checking = false, pro = false)
        assertTrue(dialog.value)
        assertEquals(AppScreen.Home, screen.value)

        dialog.value = false
        // While the Pro status is still being checked, the request is dropped: no dialog opens and
        // the screen stays on Home.
        go(AppScreen.ReferenceLap, checking = true, pro = false)
        assertFalse(dialog.value)
        assertEquals(AppScreen.Home, screen.value)

        // With startShare set, the dialog still shows and the share flag is set, even though
        // navigation is refused.
        go(AppScreen.SavedLaps, checking = false, pro = false, startShare = true)
        assertTrue(dialog.value)
        assertTrue(share.value)

        go(AppScreen.ReferenceLap, checking = false, pro = true)
        assertEquals(AppScreen.ReferenceLap, screen.value)
    }
}
