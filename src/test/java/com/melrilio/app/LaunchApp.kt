/*
 * Launches MainActivity into a fresh state and reports what the first screen shows. Once any text
 * is up, it prints the text of every node and then copies the window's pixels into a bitmap.
 * Native graphics mode is needed for PixelCopy to produce real pixels.
 */
package com.melrilio.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric, prints the text that the screen shows
 * and saves a PNG of the window to target/screenshots/start.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule(order = 0)
    val reset = ResetStateRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Matches every node that has Text semantics, whatever the text is.
        val anyText = SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }
        // Waits up to ten seconds for the first text, so nothing is printed from an empty
        // composition.
        compose.waitUntil(10_000) { compose.onAllNodes(anyText).fetchSemanticsNodes().isNotEmpty() }

        println("---- MainActivity shows:")
        compose.onAllNodes(anyText).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }

        scenario.onActivity { activity ->
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            // -1 stays until the PixelCopy callback sets the real result code.
            var result = -1
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            // The callback is posted to the main looper, so the looper is idled before the result
            // is checked.
            shadowOf(Looper.getMainLooper()).idle()
            check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
            // The path is resolved against the working directory of the test run.
            val out = File("target/screenshots/start.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: $out")
        }
    }
}
