/*
 * Starts MainActivity with preferences preset, then taps through the membership gate, the photo
 * picker and recognition, and finally reads the saved program back from ProgramRepository. The
 * rule chain orders the setup: its outer rule runs first, then the preference writes, then the
 * Compose rule. As a result, the activity starts only after the preferences are in place. Picker
 * results are injected through Robolectric's activity shadow, and native graphics mode lets the
 * drawn bitmaps hold real pixels for recognition.
 */
package com.torrotix.android.ocr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.AppPreferences
import com.torrotix.android.MainActivity
import com.torrotix.android.data.ProgramLibraryFolderIds
import com.torrotix.android.data.ProgramRepository
import com.torrotix.stubs.MembershipStandIn
import com.torrotix.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Scanning from the started app: the library's Scanned folder, the membership check, OCR, save and edit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrScreenTest {
    /**
     * This is not a rule by itself; it joins the chain innermost, so the activity launches last.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // A returning user on the free plan, the library last left at its root.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServer()).around(object : ExternalResource() {
        override fun before() {
            AppPreferences(ApplicationProvider.getApplicationContext()).apply {
                acceptSafetyDisclaimer()
                setFirstUseGuideCompleted(true)
                dismissTrialIntroduction()
                setLanguage(AppLanguage.ENGLISH)
                setLastLibraryFolderId("library-root")
            }
        }
    }).around(compose)

    /**
     * Matches substrings, so a partial prompt such as "is available." works, and waitUntil fails
     * the test once the timeout passes.
     */
    private fun waitForText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Scrolls first where the text sits in a scrolling page or menu.
    private fun click(text: String) {
        // performScrollTo fails on nodes outside a scrolling container, and runCatching lets the
        // click go ahead anyway.
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }

    private fun scanFromMenu() {
        compose.onNodeWithContentDescription("More").performClick()
        click("Scan Program")
    }

    /** A photo of a printout (the lines drawn in black on white), returned as the photo picker's result. */
    private fun pickPhoto(name: String, vararg lines: String) {
        // The height grows with the line count: three lines give 120 + 240 = 360 px, with
        // baselines at 100, 180 and 260.
        val bitmap = Bitmap.createBitmap(900, 120 + lines.size * 80, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 100f + i * 80f, paint) }
        val file = File(compose.activity.cacheDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Choose photos")
        // The tap on "Choose photos" started an activity for a result, and the shadow hands back
        // RESULT_OK with the file's Uri as if the picker had returned it.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForText("OK")
        click("OK")
        waitForText("Recognize 1 image(s)")
        click("Recognize 1 image(s)")
    }

    @Test
    fun scanNeedsMembershipThenReadsAPhotoIntoScannedAndTheEditor() {
        waitForText("is available.")
        click("Later (7 days)")
        click("Scanned Programs")
        scanFromMenu()
        // On the free plan, the scan entry shows the membership message instead of the scanner.
        compose.onNodeWithText("Program scanning is available with a Pro membership.").assertExists()
        // From here the membership screen reports a lifetime plan, and the second attempt opens
        // the scanner.
        MembershipStandIn.setPaid(true)
        click("View Membership")
        waitForText("Plan: Lifetime membership")
        click("Done")
        scanFromMenu()

        pickPhoto("blank")
        // Recognition can take a while, so this wait allows 60 seconds.
        waitForText("No text was recognized.", 60_000)
        pickPhoto("program", "O1001", "N10 G91 G28 Z0", "M30")
        waitForText("Open in editor", 60_000)
        val preview = compose.onNode(hasText("O1001", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString { it.text }
        // Spaces are dropped before comparing, so only the characters and line breaks of the drawn
        // lines count.
        assertEquals("O1001\nN10G91G28Z0\nM30", preview.replace(" ", ""))
        click("Open in editor")
        compose.waitForIdle()

        val saved = ProgramRepository(compose.activity).programsIn(ProgramLibraryFolderIds.SCANNED).single()
        // The saved content is exactly the preview text, spaces included.
        assertEquals("Scanned program" to preview, saved.name to saved.content)
        // The scan screen is gone once the editor opens.
        compose.onNodeWithText("Scan Program").assertDoesNotExist()
    }
}
