/*
 * Walks the library screen through one long scenario. It browses sample folders; creates, renames,
 * moves, copies, trashes, restores and deletes a program; then sorts and searches. A rule chain
 * writes returning-user preferences before the activity rule starts MainActivity. Helpers reach
 * rows by their Actions for description and return to the root by pressing Back before descending.
 */
package com.torrotix.android

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * Not a rule on its own; it runs inside the chain below so the preferences exist before the
     * activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // A returning user: notice and guide done, the library last left in My Programs.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppPreferences(ApplicationProvider.getApplicationContext()).apply {
                acceptSafetyDisclaimer()
                setFirstUseGuideCompleted(true)
                dismissTrialIntroduction()
                setLanguage(AppLanguage.ENGLISH)
                setLastLibraryFolderId("library-my-programs")
            }
        }
    }).around(compose)

    private fun row(name: String) = compose.onNodeWithContentDescription("Actions for $name")
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun actions(name: String, action: String) {
        row(name).performClick()
        click(action)
    }
    // From the library root down the given folders.
    private fun open(vararg path: String) {
        // Presses Back until none is shown, which leaves the screen at the library root, then
        // clicks each folder name in turn.
        while (compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithContentDescription("Back").performClick()
        }
        path.forEach(::click)
    }

    @Test
    fun samplesCreateRenameMoveCopyTrashRestoreEmptyTrashSortAndSearch() {
        // The sample folders show their own names: the controllers, then the categories.
        open("Sample Programs")
        compose.onNodeWithText("SIEMENS").assertExists()
        click("FANUC")
        click("车床")
        click("单一型固定循环")
        row("G90 外径 内径 车削循环.nc").assertExists()
        open("My Programs")

        // New program: Siemens gets its own extension, mpf.
        compose.onNodeWithContentDescription("New Program").performClick()
        click("SIEMENS")
        click("Milling")
        // The name field is found through its placeholder, which only the unmerged tree exposes.
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("Enter program name")), useUnmergedTree = true).performTextInput("Part1")
        compose.onNodeWithContentDescription("Next").performClick()
        compose.onNodeWithContentDescription("Create").performClick()
        row("Part1.mpf").assertExists()

        actions("Part1.mpf", "Rename")
        // The rename field starts with the name without its extension, Part1, and the mpf
        // extension stays on save.
        compose.onNode(hasSetTextAction() and hasText("Part1")).performTextReplacement("Shaft")
        click("Save")
        row("Shaft.mpf").assertExists()

        // Move into a folder made in the destination sheet (inside the folder it starts on).
        actions("Shaft.mpf", "Move")
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("Folder Name")), useUnmergedTree = true).performTextInput("Fixtures")
        click("Create")
        // The new Fixtures folder is the move target, so the program leaves My Programs.
        click("Move")
        row("Shaft.mpf").assertDoesNotExist()
        click("Fixtures")
        row("Shaft.mpf").assertExists()

        // Copy into the same folder: the name conflict offers Keep Both (Replace is not possible).
        actions("Shaft.mpf", "Copy")
        click("Copy")
        compose.onNodeWithText("Shaft").assertExists()
        compose.onNodeWithText("Replace").assertDoesNotExist()
        // Shaft (2) is the next free name in the folder.
        click("Keep Both")
        row("Shaft (2).mpf").assertExists()

        actions("Shaft (2).mpf", "Move to Trash")
        row("Shaft (2).mpf").assertDoesNotExist()
        open("Trash")
        actions("Shaft (2).mpf", "Restore")
        // Restore sends the program back to Fixtures, its folder before trashing, so it leaves the
        // Trash list.
        row("Shaft (2).mpf").assertDoesNotExist()
        open("My Programs", "Fixtures")
        actions("Shaft (2).mpf", "Move to Trash")
        open("Trash")
        compose.onNodeWithContentDescription("More").performClick()
        click("Empty Trash")
        click("Delete")
        compose.onNodeWithText("Trash is empty").assertExists()

        // Sort by date is kept; search finds the program by name and by extension, and a miss says so.
        compose.onNodeWithContentDescription("More").performClick()
        click("Date")
        // The sort choice is checked in stored preferences, not only on screen.
        assertEquals(LibrarySortMode.DATE, AppPreferences(compose.activity).state.value.librarySortMode)
        compose.onNode(hasSetTextAction()).performTextInput("shaft")
        // Search ignores case: shaft finds Shaft.mpf, and the deleted Shaft (2).mpf stays absent.
        row("Shaft.mpf").assertExists()
        row("Shaft (2).mpf").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement(".mpf")
        // Searches by extension. onFirst picks one node when the name shows more than once, and
        // after the tap Fixtures must be on screen.
        compose.onAllNodesWithText("Shaft.mpf").onFirst().performClick()
        compose.onNodeWithText("Fixtures").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("nothing-like-it")
        compose.onNodeWithText("No matching programs").assertExists()
    }
}
