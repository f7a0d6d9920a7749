/*
 * Launches the real app headless so it can be seen without a device. The rule starts MainActivity
 * before the test body runs, and the test waits for the catalogue card. It then walks every
 * semantics node and prints whatever text, typed text or content description each carries. Finally
 * it draws the window to a PNG.
 */
package com.lorvotor.android

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on this machine, where Robolectric stands in for the Android device; the README's
 * start command runs it, the test run leaves it out. It launches MainActivity, waits for the
 * catalogue, prints the texts on the screen and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class AppLauncher {

    /**
     * xhdpi fixes the density at twice the baseline, so the picture's size does not depend on the
     * host.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Appteka").fetchSemanticsNodes().isNotEmpty() }
        // The matcher accepts every node, and nodes with no text of any kind print nothing.
        for (node in compose.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes()) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (texts.isNotEmpty()) println(texts.joinToString(" | "))
        }
        // The path is relative to the working directory of the test run.
        val file = File("target/screen.png")
        file.outputStream().use { compose.activity.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
