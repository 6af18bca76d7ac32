package com.torrotix.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import com.torrotix.stubs.StandInServer
import java.io.File

/**
 * The start (not a test): launches MainActivity as a user does, optionally with -Dstart.file=PATH
 * sent as a VIEW intent, taps the texts (or icon descriptions) listed in -Dstart.tap="A,B" in turn, saves the screen (every window, dialogs included) to start.screen and
 * prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // The app's servers stand in on this machine (stubs/servers).
    @get:Rule
    val standIn = StandInServer()

    /**
     * This rule starts no activity itself. It finds the Compose content of the activity that
     * ActivityScenario launches below, so node lookups only work after that launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The explicit component sends the intent to MainActivity even when a VIEW action and data
        // are added.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.file")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            // A relative path such as docs/a.txt is resolved against the working directory before
            // it becomes a file URI.
            intent.data = Uri.fromFile(File(it).absoluteFile)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            // For example, " New Program ,,More" splits into three parts, the empty one is
            // dropped, and each part is trimmed at lookup, giving two taps in order.
            System.getProperty("start.tap").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                // A text, else an icon's description (New Program, More, Simulate ...).
                val node = if (compose.onAllNodesWithText(it.trim()).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText(it.trim())
                else compose.onNodeWithContentDescription(it.trim())
                // Scrolling throws for a node with no scrollable ancestor, and that is ignored so
                // the click still happens.
                runCatching { node.performScrollTo() }
                node.performClick()
                // Waiting lets recomposition settle, so the next lookup sees the screen that this
                // tap produced.
                compose.waitForIdle()
            }
            // onActivity runs on the main thread, where views may be drawn.
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                // The bitmap has the decor view's size, so any part of another window beyond it is
                // cut off.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Every window in stacking order; a dialog is centred, its dim drawn under it.
                for (view in windowRoots()) {
                    val params = view.layoutParams as? WindowManager.LayoutParams
                    if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                        // dimAmount runs from 0 to 1 and becomes alpha, e.g. 0.6 gives 153, black
                        // laid over everything drawn so far.
                        canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                    }
                    canvas.save()
                    // For example, a decor 1080 wide and a dialog 900 wide gives an offset of 90
                    // on x.
                    if (view !== decor) canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
                    view.draw(canvas)
                    // Restoring drops the offset, so the next window starts from the origin again.
                    canvas.restore()
                }
                val out = File(System.getProperty("start.screen", "target/start-screen.png"))
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${out.absolutePath}")
            }
            println("Texts on screen:")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        }
    }

    /**
     * Reads, by reflection, the list of root views that WindowManagerGlobal keeps. Windows are
     * drawn in list order, so later entries are painted over earlier ones.
     */
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
    }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        // A node can carry several texts and descriptions. Texts are printed before descriptions,
        // and a parent before its children.
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
