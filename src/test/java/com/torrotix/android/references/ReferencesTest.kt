/*
 * Opens PART.nc in the editor as a free user and is refused reference images. It then stores a
 * lifetime membership, attaches two picked photos, pages between them, marks one up and saves a
 * copy. The rule chain writes preferences and imports the program before the Compose rule starts
 * the activity. Results are checked in two places: on screen through semantics, and in storage
 * through a fresh ProgramRepository that reads the program's references and renders the saved
 * copy's bitmap.
 */
package com.torrotix.android.references

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.AppPreferences
import com.torrotix.android.MainActivity
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ImportConflictResolution
import com.torrotix.android.data.ImportedCncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipPlan
import com.torrotix.android.membership.SecureMembershipStore
import com.torrotix.android.membership.StoredMembership
import com.torrotix.android.ui.CncColorPalette
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReferencesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Placed innermost in the chain, so the activity starts after the setup below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // A free user in My Programs with PART.nc.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppPreferences(context).apply {
                acceptSafetyDisclaimer(); setFirstUseGuideCompleted(true); dismissTrialIntroduction()
                setLanguage(AppLanguage.ENGLISH); setLastLibraryFolderId("library-my-programs")
            }
            ProgramRepository(context).importPrograms(
                listOf(ImportedCncProgram("PART.nc", "G0 X1", Controller.FANUC, MachineType.MILLING)),
                "library-my-programs", ImportConflictResolution.CREATE_COPY,
            )
        }
    }).around(compose)

    /**
     * Unlike the substring waits elsewhere, this needs a node whose text matches exactly, within 5
     * seconds.
     */
    private fun await(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) {
        await(text)
        // The same text can sit on several nodes, so the last one found is tapped.
        compose.onAllNodesWithText(text).onLast().performClick()
    }
    /**
     * Builds a new repository on each call, so the value reflects what has been written since.
     */
    private fun references() = ProgramRepository(context).programs.value.single { it.fileName == "PART.nc" }.references
    /**
     * Writes a 400 by 200 solid green PNG to the cache and returns its file Uri; the uniform green
     * lets the later pixel checks tell drawn marks from the photo.
     */
    private fun png(name: String) = Uri.fromFile(File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })
    /**
     * The last root node serves as the drawing surface for touch input.
     */
    private fun canvas() = compose.onAllNodes(isRoot()).onLast()

    @Test
    fun attachFromTheEditor_pageThrough_markUpSaveCopyAndReopen() {
        click("PART.nc"); click("Edit")
        compose.onNodeWithContentDescription("Reference Drawings").performClick()
        click("Add Drawing or Photo")
        compose.onNodeWithText("Reference images is available with a Pro membership.").assertExists()
        click("Close")
        // Writes a lifetime entitlement straight into the store, so the next attempt at adding a
        // drawing passes the check.
        SecureMembershipStore(context).save(StoredMembership(
            "u", "t", "r", MembershipEntitlement(MembershipPlan.LIFETIME, serverTime = Instant.now()),
            SystemClock.elapsedRealtime(), Instant.now(), -1,
        ))

        // Two photos from the picker; the viewer pages from one to the other.
        compose.onNodeWithContentDescription("Reference Drawings").performClick()
        click("Add Drawing or Photo")
        compose.waitForIdle()
        // A multiple selection comes back as two items in one ClipData, and each png call writes
        // its own file.
        val picked = ClipData.newRawUri("", png("front.png")).apply { addItem(ClipData.Item(png("side.png"))) }
        // The result carries clipData rather than data, unlike the single photo in the scanning
        // test.
        shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked }) }
        compose.waitUntil(5_000) { references().size == 2 }
        compose.onNodeWithContentDescription("Reference Drawings").performClick()
        // Attachments are listed under their file names without the extension.
        click("front")
        click("Next Attachment")
        compose.onNodeWithText("side").assertExists()
        click("Previous Attachment")

        // Mark up front: a rectangle in a colour from the panel, and a text mark.
        compose.onAllNodesWithContentDescription("More").onLast().performClick()
        click("Mark Up")
        await("Edit Image")
        // Taps the last clickable node that has neither text nor a content description, which
        // opens the choice that offers More Colours.
        compose.onAllNodes(hasClickAction().and(SemanticsMatcher("unlabelled") {
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
        })).onLast().performClick()
        click("More Colours")
        val cell = CncColorPalette.color(2, 3)
        // Palette cells are labelled #RRGGBB, and masking with 0xFFFFFF drops the alpha, so
        // 0xFF336699 reads "#336699".
        compose.onNodeWithContentDescription("#%06X".format(cell and 0xFFFFFF)).performClick()
        click("Done")
        compose.onNodeWithContentDescription("SHAPE").performClick()
        click("Rectangle")
        // Drags from 60 px left of centre to 40 px right of and below it, giving the rectangle's
        // two corners.
        canvas().performTouchInput { swipe(center + Offset(-60f, 0f), center + Offset(40f, 40f)) }
        compose.onNodeWithContentDescription("TEXT").performClick()
        // Placed near where the selection tap further down lands, so the mark can be picked again.
        canvas().performTouchInput { click(center + Offset(-80f, 60f)) }
        compose.onNode(hasSetTextAction()).performTextInput("R5")
        compose.onNodeWithContentDescription("Confirm Text").performClick()
        // Save Copy keeps front as it was and adds a third reference.
        click("Save"); click("Save Copy")
        compose.waitUntil(5_000) { references().size == 3 }

        // The copy keeps the marks over the unedited photo; reopened, the text mark can be selected.
        val copy = references().last()
        // Both marks take the colour chosen once and keep the order they were drawn in.
        assertEquals(listOf(MarkKind.RECTANGLE to cell, MarkKind.TEXT to cell), copy.project!!.marks.map { it.kind to it.color })
        assertEquals("R5", copy.project!!.marks[1].text)
        // The copy records front's asset as its base, so the marks stay editable over the unedited
        // photo.
        assertEquals(references().first { it.name == "front" }.asset, copy.baseAsset)
        // The stored image is the photo with the rectangle's outline drawn in: its corner is no longer green, its middle is.
        val rendered = ProgramRepository(context).referenceFiles.bitmap(copy)
        // Mark points are fractions, and multiplying by 400, the image width, gives pixels, so
        // (0.25, 0.1) becomes (100, 40).
        val (corner, opposite) = copy.project!!.marks[0].points.map { (it.x * 400).toInt() to (it.y * 400).toInt() }
        assertNotEquals(Color.GREEN, rendered.getPixel(corner.first, corner.second))
        // The rectangle is drawn as an outline, so its centre keeps the photo's green.
        assertEquals(Color.GREEN, rendered.getPixel((corner.first + opposite.first) / 2, (corner.second + opposite.second) / 2))
        compose.onAllNodesWithContentDescription("More").onLast().performClick()
        click("Mark Up")
        await("Edit Image")
        compose.onNodeWithContentDescription("SELECT").performClick()
        // Taps 5 px right of and 4 px below where the text was placed, and an enabled Delete shows
        // the mark got selected.
        canvas().performTouchInput { click(center + Offset(-75f, 64f)) }
        compose.onNodeWithContentDescription("Delete").assertIsEnabled()
    }
}
