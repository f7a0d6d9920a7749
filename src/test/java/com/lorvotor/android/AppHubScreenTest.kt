/*
 * Drives the real screen under Robolectric. Each test launches MainActivity through
 * ActivityScenario and waits for the catalogue. It then acts through semantics nodes and reads the
 * intents the app started from Robolectric's record. The heart test also measures pixel colors in
 * a drawn bitmap and relaunches the activity, because favorites persist in DataStore across
 * starts.
 */
package com.lorvotor.android

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The jobs of the screen, each from MainActivity as the user starts the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHubScreenTest {

    /**
     * An empty rule launches nothing itself, so the tests launch through ActivityScenario and can
     * close and relaunch mid-test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() {
        // The scenario is null when a test failed before launching.
        scenario?.close()
    }

    private fun startApp() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The first catalogue card's text appearing marks the end of loading; the wait fails after
        // ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Appteka").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The only node with a scroll-to-index action is the lazy list, and performScrollToNode
     * reaches items that are not yet composed.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun field() = compose.onNode(hasSetTextAction())

    /**
     * This picks the button with this description whose ancestor carries the store's text, so
     * identical buttons on other cards never match.
     */
    private fun cardButton(store: String, description: String) =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(store)))

    /** The top of the node with the text, or null while it is not composed. */
    private fun top(text: String) =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top

    /**
     * A store counts as first when its text sits above the first section heading. The comparison
     * with true turns a not-composed store into false.
     */
    private fun isFirst(store: String) = top(store)?.let { it < top("STORES & MODS")!! } == true

    /**
     * Each read pops one intent from Robolectric's queue, so consecutive calls see consecutive
     * launches. Null means nothing was started.
     */
    private fun nextUrl() = shadowOf(application).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    @Test
    fun browseShowsEverySection() {
        startApp()
        compose.onNodeWithText("APP MOSAIC").assertIsDisplayed()
        compose.onNodeWithText("Search App or Mod...").assertIsDisplayed()
        compose.onNodeWithText("STEP 2: CLICK A STORE TO SEARCH").assertIsDisplayed()
        compose.onNode(hasText("MARKET") and hasText("Appteka")).assertIsDisplayed()
        for ((heading, store) in listOf(
            "STORES & MODS" to "APKAward",
            "FOSS DIRECTORIES" to "Izzy on droid",
            "TOOLS & UTILITIES" to "Spotify tools",
            "EXPLORE THE LORVOTOR AI SEARCH!" to "Android APK CSE 3"
        )) {
            scrollTo(heading)
            compose.onNodeWithText(heading).assertIsDisplayed()
            scrollTo(store)
            compose.onNodeWithText(store).assertIsDisplayed()
        }
    }

    @Test
    fun typedQueryShowsWithClearButton() {
        startApp()
        field().performTextInput("vlc player")
        field().assert(hasText("vlc player"))
        compose.onNodeWithContentDescription("Clear").performClick()
        // After Clear the field holds an empty string, and the Clear button is no longer there.
        field().assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        compose.onNodeWithContentDescription("Clear").assertDoesNotExist()
    }

    @Test
    fun enterSearchesTheWebOnlyWithAQuery() {
        startApp()
        // With the field empty, Enter starts no activity. With text, the space in the query is
        // sent as %20.
        field().performImeAction()
        assertNull(shadowOf(application).nextStartedActivity)
        field().performTextInput("vlc player")
        field().performImeAction()
        assertEquals("https://duckduckgo.com/?q=vlc%20player%20MOD%20APK%20PREMIUM%20UNLOCKED", nextUrl())
    }

    @Test
    fun cardOpensStoreSearchOrItsAddress() {
        startApp()
        compose.onNodeWithText("Appteka").performClick()
        assertEquals("https://appteka.store/", nextUrl())
        field().performTextInput("vlc player")
        compose.onNodeWithText("Appteka").performClick()
        assertEquals("https://appteka.store/search?q=vlc%20player", nextUrl())
        // The query is still typed, yet this entry opens its plain address, because it has no
        // search pattern.
        compose.onNodeWithText("FMHY").performClick()
        assertEquals("https://fmhy.net/mobile", nextUrl())
    }

    @Test
    fun shareButtonOffersTheStoreAddress() {
        startApp()
        cardButton("Appteka", "Share App").performClick()
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload only exists on newer API levels, so the older one
        // is used.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Check out Appteka on LorvoTor: https://appteka.store/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** The share of neon green pixels in the heart button of the store's card. */
    private fun greenInHeart(store: String): Float {
        val bounds = cardButton(store, "Favorite").fetchSemanticsNode().boundsInWindow
        val picture = screenPicture()
        var green = 0
        for (x in bounds.left.toInt() until bounds.right.toInt()) {
            for (y in bounds.top.toInt() until bounds.bottom.toInt()) {
                val pixel = picture.getPixel(x, y)
                // A pixel counts when it is strongly green with little red. Grey outline pixels
                // fail that test.
                if (Color.green(pixel) > 200 && Color.red(pixel) < 80) green++
            }
        }
        // bounds.width is a Float, so the division yields a fraction. For example, a 48 by 48
        // button needs over 144 counted pixels to pass 1/16.
        return green / (bounds.width * bounds.height)
    }

    private fun screenPicture(): Bitmap {
        lateinit var picture: Bitmap
        // onActivity runs the block on the main thread before returning, so picture is set by
        // then.
        scenario!!.onActivity { picture = it.drawScreen() }
        return picture
    }

    @Test
    fun heartKeepsAStoreFirstAcrossStarts() {
        val store = "Izzy on droid"
        startApp()
        scrollTo(store)
        val plain = greenInHeart(store)
        cardButton(store, "Favorite").performClick()
        // Back at the top, the favorite can be composed above the first heading.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitUntil(10_000) { isFirst(store) }
        val marked = greenInHeart(store)
        // A filled heart covers about a tenth of its button, an outlined one under a twentieth.
        assertTrue("grey heart turns filled green: $plain -> $marked", plain == 0f && marked > 1 / 16f)

        // Closing and relaunching drops all screen state, so only the stored favorites can keep
        // the store first.
        scenario!!.close()
        startApp()
        assertTrue(isFirst(store))

        cardButton(store, "Favorite").performClick()
        // Once unmarked, the store leaves the top and is no longer composed. It is then found
        // again below its own section heading.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(store).fetchSemanticsNodes().isEmpty() }
        scrollTo(store)
        assertTrue(top(store)!! > top("FOSS DIRECTORIES")!!)
    }
}
