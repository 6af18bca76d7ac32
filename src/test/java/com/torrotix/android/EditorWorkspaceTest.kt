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
import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.editor.EditorSyntaxKind
import com.torrotix.android.editor.EditorSyntaxPalette
import com.torrotix.android.parser.contract.CncSystem
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.parser.instructions.CustomInstructionRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorWorkspaceTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun keys(vararg labels: String) = labels.forEach { compose.onAllNodesWithText(it).onLast().performClick() }

    @Test
    fun guidedEditor_typeUndoRedoFindReplaceSave_thenUnsavedChangesAsk() {
        compose.onNodeWithText("Agree and Continue").performClick()
        compose.onNodeWithText("Editor operations").performClick()
        keys("Q", "Q", "Q")
        compose.onNodeWithText("Save").assertIsEnabled()
        compose.onNodeWithContentDescription("Find").performClick()
        keys("Q", "Q", "Q")
        compose.onNodeWithText("1 / 1").assertExists()
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.onNodeWithText("0 / 0").assertExists()
        compose.onNodeWithContentDescription("Redo").performClick()
        compose.onNodeWithText("1 / 1").assertExists()
        compose.onNodeWithText("Replace").performClick()
        keys("W", "W")
        compose.onNodeWithText("Replace").performClick()
        compose.onNodeWithText("0 / 0").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        val saved = ProgramRepository(compose.activity).programs.value.single { it.name == "G71 外径粗削循环" && it.folderId == "library-my-programs" }
        assertTrue(saved.content.startsWith("WW"))
        compose.onNodeWithContentDescription("Find").performClick()
        keys("Q")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Save changes before leaving?").assertExists()
        compose.onNodeWithText("Don't Save").performClick()
        compose.onNodeWithText("Save changes before leaving?").assertDoesNotExist()
    }

    @Test
    fun syntaxCheckJumpsToLine_customInstructionResolves_settingsApply_sampleEditSavesCopy() {
        val context = compose.activity
        val repository = ProgramRepository(context)
        val preferences = AppPreferences(context)
        val instructions = CustomInstructionRepository(context)
        val sample = repository.programs.value.first { it.name == "G71 外径粗削循环" && it.folderId != "library-my-programs" }
        val faulty = sample.copy(controller = Controller.FANUC, machineType = MachineType.MILLING, content = "O1000\nG90 G54 G00 X0 Y0\nG123 X1\nM30")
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
        check()
        assertEquals(1, locked.size)
        access = true
        check()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Line 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Line 3").performClick()
        compose.onNodeWithText("Program Issues").assertDoesNotExist()

        instructions.upsert(CustomInstructionDefinition(sourceCodes = setOf("G123"), targetCode = "G01", systems = setOf(CncSystem.FANUC_MILLING)))
        compose.waitForIdle()
        check()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Program Issues").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Line 3").assertDoesNotExist()
        compose.onNodeWithText("Done").performClick()

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Editor Settings").performClick()
        compose.onNodeWithText("Text Display").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        compose.onNodeWithText("20 pt").assertExists()
        assertEquals(20, preferences.state.value.programFontSize)
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.onNodeWithText("Syntax Highlight Colors").performClick()
        compose.onNodeWithText("G Codes").performClick()
        compose.onAllNodes(hasContentDescription("#", substring = true)).onFirst().performClick()
        compose.onNodeWithText("Done").performClick()
        assertTrue(preferences.state.value.editorSyntaxColors[EditorSyntaxKind.G_COMMAND] != EditorSyntaxPalette.defaultArgb[EditorSyntaxKind.G_COMMAND])
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.onNodeWithText("Close").performClick()

        keys("Q")
        compose.onNodeWithText("Save").performClick()
        val copy = repository.programs.value.single { it.name == "G71 外径粗削循环 Copy" }
        assertEquals("library-my-programs", copy.folderId)
        assertEquals(sample.content, repository.programs.value.single { it.id == sample.id }.content)
    }
}
