/*
 * Launches MainActivity as a returning paid user with one imported program, opens it in the
 * simulation screen and checks the simulation through its statistics dialog, sliders, settings
 * pages and playback controls. simulate writes preferences, imports the program into My Programs
 * and saves a lifetime membership in SecureMembershipStore before launch, then passes the scenario
 * to the test body. The statistics helper waits until no loading indicator is shown, then reads
 * the text that follows each label in the dialog. Assertions compare strings such as the X and Y
 * ranges before and after a setting changes, and some settings are also checked by reading
 * AppPreferences back.
 */
package com.torrotix.android

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ImportConflictResolution
import com.torrotix.android.data.ImportedCncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipPlan
import com.torrotix.android.membership.SecureMembershipStore
import com.torrotix.android.membership.StoredMembership
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulationScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // A returning paid user opens the program from My Programs, then editor -> Simulate. The program
    // stands alone there: with sibling programs as subprogram sources, ControlFlowExecutor's blank
    // literals stop the analysis ("No group 1"), so the drilling sample's text is copied.
    private fun simulate(name: String, content: String, body: (ActivityScenario<MainActivity>) -> Unit) {
        // Skips the first-use screens and opens the library in the folder the program is imported
        // into, so its row is visible at launch.
        AppPreferences(context).apply {
            acceptSafetyDisclaimer(); setFirstUseGuideCompleted(true); dismissTrialIntroduction()
            setLanguage(AppLanguage.ENGLISH); setLastLibraryFolderId("library-my-programs")
        }
        // Imports into the same folder id that setLastLibraryFolderId opens.
        ProgramRepository(context).importPrograms(
            listOf(ImportedCncProgram(name, content, Controller.FANUC, MachineType.MILLING)),
            "library-my-programs", ImportConflictResolution.CREATE_COPY,
        )
        // Stores a lifetime entitlement on the device so the simulation opens on the paid plan.
        SecureMembershipStore(context).save(StoredMembership(
            "u", "t", "r", MembershipEntitlement(MembershipPlan.LIFETIME, serverTime = Instant.now()),
            SystemClock.elapsedRealtime(), Instant.now(), -1,
        ))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(name)
            click("Edit")
            compose.onNodeWithContentDescription("Simulate").performClick()
            // Dismisses the notice shown on entering the simulation so the controls below can be
            // reached.
            click("Understood")
            body(scenario)
        }
    }
    /**
     * Reads the drilling sample's text from the repository by name; first throws if no program has
     * that name.
     */
    private fun drilling() = ProgramRepository(context).programs.value.first { it.name == "G81钻孔循环" }.content
    private fun click(text: String) {
        // Waits up to 10 seconds for the text, then clicks the first match, because a name can
        // appear on more than one node.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }
    private fun more(item: String) {
        // Opens the overflow menu with a semantics click, then scrolls to the item in case it lies
        // below the fold of the menu.
        compose.onNodeWithContentDescription("More").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(item).performScrollTo().performClick()
    }
    /**
     * Collects every text node in tree order, joining multi-part text into one string, so values
     * can be found by their position after a label.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }
    // The statistics rows: points, the X / Y / Z bounds and the estimated time.
    private fun statistics(): List<String> {
        // Waits up to 20 seconds until no indeterminate progress indicator is left, meaning the
        // path analysis has finished.
        compose.waitUntil(20_000) {
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
                .fetchSemanticsNodes().isEmpty()
        }
        more("Machining Statistics")
        val shown = texts()
        compose.onNodeWithText("Done").performClick()
        // Each value is the text node right after its label, so label "X" followed by "0 ~ 65"
        // gives "0 ~ 65"; this depends on the dialog placing each value right after its label.
        return listOf("Points", "X", "Y", "Z", "Estimated time").map { shown[shown.indexOf(it) + 1] }
    }
    private fun settingsRow(row: String) {
        more("Simulation Settings")
        compose.onNodeWithText(row).performScrollTo().performClick()
    }
    // The progress slider ends at 1, the speed slider at 15.
    private fun slider(end: Float) =
        compose.onNode(SemanticsMatcher("slider") { it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.range?.endInclusive == end })
    /**
     * Current values of every node with range info, compared before and after a seek to see
     * whether playback moved.
     */
    private fun progress() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ProgressBarRangeInfo].current }

    @Test
    fun drillingProgram_seeksColoursToolCompensationWorkOffsetAndSystemSwitch() {
        simulate("G81.nc", drilling()) { scenario ->
            // The path is drawn: the drilled holes span X 0..65, Y 0..65.
            val drawn = statistics()
            // Points arrives as text and is parsed to check that more than 5 points were drawn.
            assertTrue(drawn[0].toInt() > 5)
            assertEquals(listOf("0 ~ 65", "0 ~ 65"), drawn.subList(1, 3))

            // Program panel: halfway along the path, a tap on line 9 (X65 Y65) seeks there.
            compose.onNodeWithText("Program").performClick()
            slider(1f).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            val stepped = progress()
            // The program panel's text is an Android EditText, so the view tree is searched level
            // by level from the decor view for the first EditText and touches are sent to it
            // directly.
            scenario.onActivity { activity ->
                val editor = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                    level.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
                }.flatten().filterIsInstance<EditText>().first()
                // getLineTop(8) is the ninth line counted from zero; 2 px inside its top, shifted
                // by padding and scroll, gives a y inside that line in view coordinates.
                val y = editor.totalPaddingTop + editor.layout.getLineTop(8) + 2f - editor.scrollY
                val time = SystemClock.uptimeMillis()
                // A down event followed by an up event at the same point and time forms a tap.
                listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                    editor.dispatchTouchEvent(MotionEvent.obtain(time, time, action, editor.width / 2f, y, 0))
                }
            }
            compose.waitForIdle()
            // The values differ after the tap, which shows that tapping the line seeks the
            // playback.
            assertNotEquals(stepped, progress())

            // A colour of the settings.
            settingsRow("View Colors")
            // Chooses the rapid-move colour role before picking a swatch.
            compose.onNodeWithText("G00").performClick()
            val rapid = AppPreferences(context).state.value.simulationColors.getValue(SimulationColorRole.RAPID)
            // Picks the first unselected swatch, described by a "#" colour, so the new colour
            // differs from the current one.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Selected, false) and hasContentDescription("#", substring = true))
                .onFirst().performClick()
            compose.onNodeWithText("Done").performClick()
            // The stored rapid colour changed, which shows the pick was saved.
            assertNotEquals(rapid, AppPreferences(context).state.value.simulationColors.getValue(SimulationColorRole.RAPID))
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Close").performClick()

            // Tool compensation: a length of 5 for H01 moves the path in Z.
            more("Tool Compensation")
            compose.onNodeWithContentDescription("Add").performClick()
            val cells = compose.onAllNodes(hasSetTextAction())
            // Fields are addressed by their position among editable nodes, so changing the field
            // order in the added row would break these indices.
            cells[1].performTextReplacement("5")
            cells[3].performTextReplacement("1")
            compose.onNodeWithText("Done").performClick()
            click("Save")
            val compensated = statistics()
            // Index 3 is the Z range, which the length compensation shifts.
            assertNotEquals(drawn[3], compensated[3])

            // Work offset: G54 X 10 shifts the holes to X 10..75 and returns to the settings.
            settingsRow("Work Coordinate Offsets")
            // The first editable field on the offsets page takes the X value.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("10")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Close").performClick()
            // Holes at X 0..65 shifted by 10 become 10..75, while Y stays 0..65.
            assertEquals(listOf("10 ~ 75", "0 ~ 65"), statistics().subList(1, 3))

            // J28: another controller from the menu re-opens the program on it.
            more("SIEMENS Milling")
            compose.waitForIdle()
            // A program with the same file name now exists on the controller chosen from the menu.
            assertTrue(ProgramRepository(context).programs.value.any { it.fileName == "G81.nc" && it.controller == Controller.SIEMENS })
        }
    }

    @Test
    fun drillingSample_playsStepsAndRapidFeedChangesTheEstimate() {
        simulate("G81.nc", drilling()) {
            // The last statistic is the estimated time.
            fun time() = statistics().last()
            val before = time()
            // Play at the top speed: the safety notice is asked once, then playback runs to the end; reset rewinds.
            slider(15f).performSemanticsAction(SemanticsActions.SetProgress) { it(15f) }
            compose.onNodeWithContentDescription("Play").performClick()
            compose.onNodeWithText("I Understand, Start Simulation").performClick()
            // Playback is done once no Pause button is left, and the notice acceptance must also
            // be stored before the replay below.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isEmpty() &&
                AppPreferences(context).state.value.acceptedSimulationSafetyNotice }
            compose.onNodeWithContentDescription("Reset playback").performClick()
            compose.onNodeWithContentDescription("Play").performClick()
            // Because acceptance is stored, the second Play does not ask again.
            compose.onNodeWithText("I Understand, Start Simulation").assertDoesNotExist()
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("Next Single Block").performClick()
            compose.onNodeWithContentDescription("Previous Single Block").performClick()
            // The rapid feed of the settings changes the estimated time.
            settingsRow("Speed Preset")
            // The speed preset page has a single editable field, which takes the rapid feed.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextReplacement("100")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Close").performClick()
            // Changing the rapid feed changes the estimated time compared with the start.
            assertNotEquals(before, time())
        }
    }

    @Test
    fun uAxisMappedToY_movesTheAuxiliaryMotion() {
        // A single move carries both X10 and U5, so the axis the U word lands on shows up in the
        // ranges.
        simulate("U.nc", "G90 G0 X0 Y0 Z0\nG1 X10 U5 F100\nM30") {
            // Without a mapping, the U5 word lands on X, so X reaches 15 and Y stays at 0.
            assertEquals(listOf("0 ~ 15", "0 ~ 0"), statistics().subList(1, 3))
            settingsRow("Linear Auxiliary-Axis Mapping")
            // Clicks the first node labelled Y, because more than one node on the page can carry
            // that text.
            compose.onAllNodesWithText("Y").onFirst().performClick()
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Close").performClick()
            // Mapped to Y, the U word no longer moves X, so X stops at 10 and Y reaches 5.
            assertEquals(listOf("0 ~ 10", "0 ~ 5"), statistics().subList(1, 3))
        }
    }
}
