/*
 * Drives the program editor through the real activity, covering labelled keys, undo and redo, find
 * and replace, saving and the unsaved-changes prompt. It also covers the syntax check with its
 * access gate, editor settings and custom instructions. One test uses the activity as first
 * launched, one replaces its content with the editor screen wired to real repositories and
 * preferences, and one seeds state and relaunches. Results are checked both on screen and by
 * reading ProgramRepository and AppPreferences directly.
 */
package com.torrotix.android

import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import com.torrotix.android.data.ImportConflictResolution
import com.torrotix.android.data.ImportedCncProgram
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipPlan
import com.torrotix.android.membership.SecureMembershipStore
import com.torrotix.android.membership.StoredMembership
import java.time.Instant
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.editor.EditorSyntaxKind
import com.torrotix.android.editor.EditorSyntaxPalette
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorWorkspaceTest {
    /**
     * Launches MainActivity with no seeded preferences, so a test using it as launched starts at
     * the safety notice.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Presses each label in turn on the last node carrying that text, so a label that matches
     * several nodes still resolves to one.
     */
    private fun keys(vararg labels: String) = labels.forEach { compose.onAllNodesWithText(it).onLast().performClick() }

    @Test
    fun guidedEditor_tourTypeUndoRedoFindReplaceSave_thenUnsavedChangesAsk() {
        compose.onNodeWithText("Agree and Continue").performClick()
        compose.onNodeWithText("Editor operations").performClick()
        // The editor tour: the edit bar, custom instructions, Simulate; closed before typing.
        compose.onNodeWithText("1/3").assertExists()
        // Two presses step the tour from 1/3 to 3/3.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("3/3").assertExists()
        compose.onNodeWithContentDescription("Skip").performClick()
        // Three Q presses go into the program, which makes it dirty and enables Save.
        keys("Q", "Q", "Q")
        compose.onNodeWithText("Save").assertIsEnabled()
        compose.onNodeWithContentDescription("Find").performClick()
        // With the find bar open, the keys fill the search field; QQQ occurs once in the program,
        // hence 1 / 1.
        keys("Q", "Q", "Q")
        compose.onNodeWithText("1 / 1").assertExists()
        // One Undo removes the typed QQQ so the search finds 0 / 0, and Redo brings the single
        // match back.
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.onNodeWithText("0 / 0").assertExists()
        compose.onNodeWithContentDescription("Redo").performClick()
        compose.onNodeWithText("1 / 1").assertExists()
        compose.onNodeWithText("Replace").performClick()
        // The first Replace press shows the replacement field and WW is typed into it. The second
        // press replaces the match, leaving no QQQ and 0 / 0.
        keys("W", "W")
        compose.onNodeWithText("Replace").performClick()
        compose.onNodeWithText("0 / 0").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The sample opened from the guide is saved as a program of the same name in My Programs,
        // and single fails if none or several exist. Content starting with WW shows the edit
        // landed at the start.
        val saved = ProgramRepository(compose.activity).programs.value.single { it.name == "G71 外径粗削循环" && it.folderId == "library-my-programs" }
        assertTrue(saved.content.startsWith("WW"))
        // This Find press must hand the keys back to the program, since the Q that follows is what
        // makes Back ask about unsaved changes.
        compose.onNodeWithContentDescription("Find").performClick()
        keys("Q")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Save changes before leaving?").assertExists()
        compose.onNodeWithText("Don't Save").performClick()
        compose.onNodeWithText("Save changes before leaving?").assertDoesNotExist()
    }

    @Test
    fun syntaxCheckJumpsToLine_settingsApply_sampleEditSavesCopy() {
        val context = compose.activity
        val repository = ProgramRepository(context)
        val preferences = AppPreferences(context)
        val instructions = CustomInstructionRepository(context)
        val sample = repository.programs.value.first { it.name == "G71 外径粗削循环" && it.folderId != "library-my-programs" }
        val faulty = sample.copy(controller = Controller.FANUC, machineType = MachineType.MILLING, content = "O1000\nG90 G54 G00 X0 Y0\nG123 X1\nM30")
        // The screen's last callback appends each report to locked, and the callback before it
        // reads access at call time, so the test can switch the gate between checks.
        val locked = mutableListOf<Any>()
        var access = false
        compose.runOnUiThread {
            context.setContent {
                val state by preferences.state.collectAsState()
                val definitions by instructions.definitions.collectAsState()
                EditorWorkspaceScreen(
                    faulty, listOf(faulty), "Samples", repository, instructions, definitions, EditorDraftStorage(context), state,
                    preferences::setEditorFontSize, preferences::setEditorUsesSystemKeyboard, preferences::setEditorSyntaxColor,
                    preferences::setEditorShortcutTemplateText, preferences::restoreEditorShortcuts, preferences::resetEditorPreferences,
                    preferences::setEditorKeyboardHintDismissed, {}, {}, {}, {}, {}, false, null, {}, { access }, { locked += it },
                )
            }
        }
        fun check() {
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Syntax Check").performClick()
        }
        // With access false the check is refused and exactly one report lands in locked; setting
        // access true lets the second check run.
        check()
        assertEquals(1, locked.size)
        access = true
        check()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Line 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Line 3").performClick()
        compose.onNodeWithText("Program Issues").assertDoesNotExist()

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Editor Settings").performClick()
        compose.onNodeWithText("Text Display").performClick()
        // onNode requires exactly one node with a progress action. Setting it to 20 must both show
        // 20 pt and store programFontSize 20.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        compose.onNodeWithText("20 pt").assertExists()
        assertEquals(20, preferences.state.value.programFontSize)
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.onNodeWithText("Syntax Highlight Colors").performClick()
        compose.onNodeWithText("G Codes").performClick()
        // Picks the first node whose description contains #. The check after Done requires the
        // stored G-code colour to differ from the palette default.
        compose.onAllNodes(hasContentDescription("#", substring = true)).onFirst().performClick()
        compose.onNodeWithText("Done").performClick()
        assertTrue(preferences.state.value.editorSyntaxColors[EditorSyntaxKind.G_COMMAND] != EditorSyntaxPalette.defaultArgb[EditorSyntaxKind.G_COMMAND])
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.onNodeWithText("Close").performClick()

        // Saving an edited sample writes a new program named with Copy into My Programs and leaves
        // the sample's own content unchanged.
        keys("Q")
        compose.onNodeWithText("Save").performClick()
        val copy = repository.programs.value.single { it.name == "G71 外径粗削循环 Copy" }
        assertEquals("library-my-programs", copy.folderId)
        assertEquals(sample.content, repository.programs.value.single { it.id == sample.id }.content)
    }

    // A returning paid user with a program that uses G123 defines G123 -> G01 on the editor
    // settings' Custom Instructions page, switches it off, then deletes it.
    @Test
    fun customInstructionsPage_defineSwitchOffDelete() {
        val context = compose.activity
        AppPreferences(context).apply {
            acceptSafetyDisclaimer(); setFirstUseGuideCompleted(true); dismissTrialIntroduction()
            setLanguage(AppLanguage.ENGLISH); setLastLibraryFolderId("library-my-programs")
        }
        ProgramRepository(context).importPrograms(
            listOf(ImportedCncProgram("G123.nc", "O1000\nG90 G54 G00 X0 Y0\nG123 X1\nM30", Controller.FANUC, MachineType.MILLING)),
            "library-my-programs", ImportConflictResolution.CREATE_COPY,
        )
        SecureMembershipStore(context).save(StoredMembership(
            "u", "t", "r", MembershipEntitlement(MembershipPlan.LIFETIME, serverTime = Instant.now()),
            SystemClock.elapsedRealtime(), Instant.now(), -1,
        ))
        // The rule's activity started before any of this state was written, so it is closed and a
        // new one launched to read the seeded preferences, program and membership.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("G123.nc").performClick()
        compose.onNodeWithText("Edit").performClick()
        fun issueOnLine3(shown: Boolean) {
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Syntax Check").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Program Issues").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(shown, compose.onAllNodesWithText("Line 3").fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText("Done").performClick()
        }
        // Opens Custom Instructions from editor settings, runs body there, then leaves with Done
        // and Close.
        fun customInstructions(body: () -> Unit) {
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Editor Settings").performClick()
            compose.onNodeWithText("Custom Instructions").performClick()
            body()
            compose.onNodeWithText("Done").performClick()
            compose.onNodeWithText("Close").performClick()
        }
        // Finds the editable node that has the given placeholder among its descendants; that text
        // is a separate child, so only the unmerged tree shows it.
        fun field(placeholder: String) =
            compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)
        issueOnLine3(true)
        customInstructions {
            compose.onNodeWithText("No custom instructions yet.").assertExists()
            compose.onNodeWithContentDescription("Add").performClick()
            // Entered in lower case, yet the list later shows G123 → G01.
            field("Source codes").performTextInput("g123")
            field("Target code").performTextInput("G01")
            // Save stays disabled until a controller and machine combination is chosen; onLast
            // takes the last Save when several match.
            compose.onAllNodesWithText("Save").onLast().assertIsNotEnabled()
            compose.onNodeWithText("FANUC Milling").performClick()
            compose.onAllNodesWithText("Save").onLast().performClick()
            compose.onNodeWithText("G123 → G01").assertExists()
        }
        issueOnLine3(false)
        customInstructions { compose.onNode(isToggleable()).performClick() }
        issueOnLine3(true)
        customInstructions {
            // Deleting the last listed instruction empties the page again.
            compose.onAllNodesWithContentDescription("Delete").onLast().performClick()
            compose.onNodeWithText("No custom instructions yet.").assertExists()
        }
    }
}
