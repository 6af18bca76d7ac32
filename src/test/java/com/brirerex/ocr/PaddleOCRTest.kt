/*
 * Checks end to end that the OCR engine reads three rendered lines of G-code in order and finds
 * nothing on a blank page. Native graphics mode makes the text really rasterise onto the bitmap.
 */
package com.brirerex.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaddleOCRTest {
    @Test
    fun recognisesRenderedLinesAndNothingOnBlankPage() = runBlocking {
        val lines = listOf("N1 G21 G91 G17", "G1 X12.5 Y-3.25 F250", "M5 M30")
        val page = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(page)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f }
        // Baselines at 70, 150 and 230 px with 48 px text keep each line inside the 300 px page
        // and apart from its neighbours.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 70f + i * 80f, paint) }
        val blank = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

        val ocr = PaddleOCR.create(ApplicationProvider.getApplicationContext())
        try {
            // The recogniser may drop the spaces between words.
            assertEquals(lines.map { it.replace(" ", "") }, ocr.recognize(page).results.map { it.text.replace(" ", "") })
            assertEquals(emptyList<Any>(), ocr.recognize(blank).results)
        } finally {
            // Released in finally so the engine is freed even when an assertion fails.
            ocr.release()
        }
    }
}
