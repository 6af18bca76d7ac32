package com.torrotix.android.references

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.CncProgram
import com.torrotix.android.ui.CncColorPalette
import com.torrotix.android.ui.CncColorPanel
import com.torrotix.android.data.ProgramRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReferencesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun attachViewMarkUpAndReload() = runBlocking {
        val repository = ProgramRepository(context)
        val program = repository.save(CncProgram(name = "Part", content = "G0 X0", folderId = "library-my-programs"))
        val png = File(context.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // PDFs need PdfRenderer, which Robolectric cannot run (see the report); a PNG goes the same way.
        val attached = importReferences(context, repository, program.id, listOf(Uri.fromFile(png)))
        assertEquals(listOf("photo" to "image/png"), attached.map { it.name to it.mime })
        val files = repository.referenceFiles
        val image = ReferenceViewerBitmapLoader(files, attached[0], mutableIntStateOf(0)).load()
        assertEquals(40 to 20, image.width to image.height)

        val marks = listOf(
            ReferenceMark(kind = MarkKind.RECTANGLE, points = listOf(RefPoint(.1f, .1f), RefPoint(.5f, .4f)), color = Color.RED, width = .05f),
            ReferenceMark(kind = MarkKind.TEXT, points = listOf(RefPoint(.2f, .2f), RefPoint(.4f, .3f)), text = "R5"),
        )
        val copy = saveReferenceEdit(repository, program.id, attached[0], ReferenceProject(marks), image, copy = true)
        val reloaded = ProgramRepository(context).programs.value.first { it.id == program.id }.references
        assertEquals(2, reloaded.size)
        val saved = reloaded.first { it.id == copy.id }
        assertEquals(marks, saved.project?.marks)
        assertEquals(attached[0].asset, saved.baseAsset)
        // The rendered copy shows the red rectangle's edge over the green photo.
        val rendered = files.bitmap(saved)
        assertEquals(Color.RED, rendered.getPixel((.1f * rendered.width).toInt(), (.25f * rendered.width).toInt()))
    }
}

@RunWith(RobolectricTestRunner::class)
class ColourAndFontTest {
    @get:org.junit.Rule val compose = androidx.compose.ui.test.junit4.createComposeRule()

    @Test
    fun pickAColourFromTheGrid() {
        var picked = 0
        compose.setContent { CncColorPanel(AppLanguage.ENGLISH, "Colour", Color.BLACK, { picked = it }, {}) }
        val cell = CncColorPalette.color(2, 3, 255)
        compose.onNodeWithContentDescription("#%06X".format(cell and 0xFFFFFF)).performClick()
        assertEquals(cell, picked)
    }

    @Test
    fun bundledFontStandInIsRefusedByItsIdentityCheck() {
        val error = runCatching { ReferenceTypography.prepare(ApplicationProvider.getApplicationContext()) }.exceptionOrNull()
        assertTrue(error.toString(), error is IllegalArgumentException)
    }
}
