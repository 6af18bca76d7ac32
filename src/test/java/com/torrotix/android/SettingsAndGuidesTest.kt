/*
 * Runs MainActivity under Robolectric as a returning English-speaking user and clicks through
 * settings, the user guide's interactive tours and the learning centre. The RuleChain writes
 * preferences before the compose rule starts the activity, so the app opens past its first-use
 * screens with a non-default editor font. Helpers read AppPreferences back to check that a
 * settings click was stored, and search the library by file name to see whether a sample is
 * listed. The tours are driven one step at a time and checked through their "n/m" progress labels.
 */
package com.torrotix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAndGuidesTest {
    /**
     * Not a rule on its own: it runs inside the chain below, so the preference setup wraps it and
     * runs before the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // A returning user in English at the library root, with a larger editor font than the default.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule launches the activity; if the order were reversed, the app
        // would read preferences that had not been written yet and show the first-start screens.
        override fun before() {
            AppPreferences(ApplicationProvider.getApplicationContext()).apply {
                acceptSafetyDisclaimer()
                setFirstUseGuideCompleted(true)
                dismissTrialIntroduction()
                setLanguage(AppLanguage.ENGLISH)
                // Set to 24 so that restoring the editor settings later shows a change to the
                // default 16.
                setEditorFontSize(24)
            }
        }
    }).around(compose)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        click(item)
    }
    /**
     * A new AppPreferences on the activity reads what is stored right now; state.value is taken at
     * call time, so the helper is called again after each change.
     */
    private fun preferences() = AppPreferences(compose.activity).state.value

    private fun findSiemensSample(): SemanticsNodeInteraction {
        // Replaces the text of the screen's only editable node with the sample's file name; onNode
        // fails if none or several nodes match.
        compose.onNode(hasSetTextAction()).performTextReplacement("R等距层切铣圆弧.mpf")
        // Editable nodes are excluded so that only a listed row carrying the controller label can
        // match.
        return compose.onNode(hasText("SIEMENS ·", substring = true) and !hasSetTextAction())
    }

    @Test
    fun languageUnitSampleVisibilityAndEditorReset() {
        findSiemensSample().assertExists()
        menu("Settings")
        scrollClick("Language")
        // The More button's description switches language, which shows the whole UI was recomposed
        // in the chosen language.
        click("简体中文")
        compose.onNodeWithContentDescription("更多").assertExists()
        click("English")
        compose.onNodeWithContentDescription("More").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        scrollClick("Display Unit")
        click("Imperial (inch)")
        // Reading preferences confirms the choice was stored, not just shown.
        assertEquals(DisplayUnit.IMPERIAL, preferences().displayUnit)
        compose.onNodeWithContentDescription("Back").performClick()

        scrollClick("Show Samples")
        // Clicking the controller chip hides that controller's samples from the library; the end
        // of the test checks the row is gone.
        click("SIEMENS")
        compose.onNodeWithContentDescription("Back").performClick()

        scrollClick("Reset Editor Settings")
        // Restoring sets the font back from 24 to the default 16.
        click("Restore")
        assertEquals(16, preferences().programFontSize)
        click("Done")
        // The sample is still hidden after the editor reset, so sample visibility is not part of
        // what Restore resets.
        findSiemensSample().assertDoesNotExist()
    }

    @Test
    fun userGuideReplayInteractiveGuidesLearningAndContact() {
        menu("User Guide")
        compose.onNodeWithText("Simulation").assertExists()
        click("Replay First-use Guide")
        click("Library operations")
        // Each tour shows its progress as a step/total label, and that label is how the tests
        // follow the tour.
        compose.onNodeWithText("1/2").assertExists()
        click("My Programs")
        compose.onNodeWithText("2/2").assertExists()
        // Skipping ends the tour, so its progress label goes away.
        compose.onNodeWithContentDescription("Skip").performClick()
        compose.onNodeWithText("2/2").assertDoesNotExist()

        // Create a program: 1/4 points at New Program, the sheet's steps move the tour on, Create ends it.
        menu("User Guide")
        click("Replay First-use Guide")
        click("Create a program")
        compose.onNodeWithText("Create a Program").assertExists()
        compose.onNodeWithContentDescription("New Program").performClick()
        compose.onNodeWithText("Create a Program").assertExists()
        click("FANUC")
        click("Milling")
        compose.onNodeWithText("Name and Extension").assertExists()
        // The name field is found in the unmerged tree through its placeholder text, which is a
        // descendant of the editable node.
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("Enter program name")), useUnmergedTree = true).performTextInput("Toured")
        compose.onNodeWithContentDescription("Next").performClick()
        compose.onNodeWithText("Where to Save").assertExists()
        click("Next")
        compose.onNodeWithText("Create the Program").assertExists()
        compose.onNodeWithContentDescription("Create").performClick()
        compose.onNodeWithText("Create the Program").assertDoesNotExist()
        // The new program is listed under its entered name with the .nc extension, which confirms
        // Create finished the flow.
        compose.onNodeWithContentDescription("Actions for Toured.nc").assertExists()

        menu("Contact Developer")
        compose.onNodeWithContentDescription("Developer WeChat QR code").assertExists()
        click("Done")
        compose.onNodeWithContentDescription("Developer WeChat QR code").assertDoesNotExist()

        // G71 2/5 also moves on when the practice program is previewed from its actions.
        menu("User Guide")
        click("Replay First-use Guide")
        click("G71 roughing: from the library to the simulation")
        // Back first leaves the folder the earlier tour ended in, so My Programs can be opened
        // from the library root as step 2/5 expects.
        compose.onNodeWithContentDescription("Back").performClick()
        click("My Programs")
        compose.onNodeWithText("2/5").assertExists()
        compose.onNodeWithContentDescription("Actions for G71 外径粗削循环.nc").performClick()
        click("Preview")
        // Preview from the actions menu moves the tour to 3/5, the same as opening the file does
        // in the run below.
        compose.onNodeWithText("3/5").assertExists()

        // G71: My Programs, the practice program, Edit (3/5 leaves it free), Simulate (4/5), then 5/5 Tap Run.
        menu("User Guide")
        click("Replay First-use Guide")
        click("G71 roughing: from the library to the simulation")
        compose.onNodeWithText("1/5").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()  // the create tour left the library in My Programs
        click("My Programs")
        compose.onNodeWithText("2/5").assertExists()
        click("G71 外径粗削循环.nc")
        compose.onNodeWithText("3/5").assertExists()
        click("Edit")
        compose.onNodeWithText("4/5").assertExists()
        compose.onNodeWithContentDescription("Simulate").performClick()
        compose.onNodeWithText("5/5").assertExists()
    }

    @Test
    fun learningCenterFiltersByCncSystem() {
        menu("User Guide")
        click("Replay First-use Guide")
        click("Editor operations")
        compose.onNodeWithContentDescription("More").performClick()
        click("Learning Center")
        // G15 (cancel polar coordinates) is a FANUC milling instruction only.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // The matcher is built once and reused, so the same list and item are checked under both
        // filters.
        val g15 = hasText("G15  Cancel Polar Coordinates")
        click("FANUC Milling")
        // Scrolling succeeds only if the list contains the item under this filter.
        list.performScrollToNode(g15)
        click("SIEMENS Turning")
        // Under the other filter the item is absent, so scrolling to it throws an AssertionError,
        // which counts as success here.
        assertThrows(AssertionError::class.java) { list.performScrollToNode(g15) }
    }
}
