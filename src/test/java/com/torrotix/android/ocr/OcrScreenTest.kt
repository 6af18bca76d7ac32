package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.ProgramLibraryFolderIds
import com.torrotix.android.data.ProgramRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A photo of a printout: the lines drawn in black on white, stored as a PNG. */
    private fun photo(name: String, lines: List<String>): Uri {
        val bitmap = Bitmap.createBitmap(900, 120 + lines.size * 80, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 100f + i * 80f, paint) }
        val file = File(context.cacheDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun scan() {
        compose.onNodeWithText("Choose photos").performClick()
        waitForText("OK")
        compose.onNodeWithText("OK").performClick()
        waitForText("Recognize 1 image(s)")
        compose.onNodeWithText("Recognize 1 image(s)").performClick()
    }

    @Test
    fun scansAPhotoIntoScannedAndTheEditor() {
        val repository = ProgramRepository(context)
        val picks = ArrayDeque(listOf(photo("blank", emptyList()), photo("program", listOf("O1001", "N10 G91 G28 Z0", "M30"))))
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, listOf(picks.removeFirst()))
            }
        }
        var opened: String? = null
        compose.setContent {
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry = registry
                },
            ) {
                OcrScreen(repository, AppLanguage.ENGLISH, onOpenInLibrary = {}, onOpenInEditor = { opened = it })
            }
        }

        scan()
        waitForText("No text was recognized.")
        scan()
        waitForText("Open in editor")
        compose.onNodeWithText("Open in editor").performClick()
        compose.waitForIdle()

        val saved = repository.programsIn(ProgramLibraryFolderIds.SCANNED).single()
        assertEquals(saved.id, opened)
        assertEquals("Scanned program", saved.name)
        assertEquals("O1001\nN10G91G28Z0\nM30", saved.content.replace(" ", ""))
    }
}
