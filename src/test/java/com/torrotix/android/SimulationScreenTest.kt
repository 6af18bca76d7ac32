package com.torrotix.android

import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.ToolCompensationRepository
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulationScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun drillingSample_drawsPlaysStepsAndReportsStatisticsWithRapidFeed() {
        val context = compose.activity
        val repository = ProgramRepository(context)
        val preferences = AppPreferences(context)
        val tools = ToolCompensationRepository(context)
        val mapping = MillingAxisMappingRepository(context)
        val sample = repository.programs.value.first { it.name == "G81钻孔循环" }
        compose.runOnUiThread {
            context.setContent {
                val state by preferences.state.collectAsState()
                val entries by tools.entries.collectAsState()
                val mappingState by mapping.state.collectAsState()
                SimulationScreen(
                    sample, sample, repository, { true }, {}, listOf(sample), "Samples", state, emptyList(), entries, tools,
                    mappingState, mapping, null, {}, {}, {}, { _, _ -> }, null, {}, {},
                    AcceptSimulationSafetyNoticeRef(preferences), DismissSimulationGestureHintRef(preferences),
                    SetSimulationGestureToolRef(preferences), SetSimulationShowAxesRef(preferences),
                    SimulationColorReference(preferences), SimulationMarkerSizesReference(preferences),
                    SimulationFontSizesReference(preferences), ResetSimulationPreferencesRef(preferences),
                )
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Understood").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Understood").performClick()

        // Statistics: the drilled holes span X 0..65, Y 0..65.
        fun statistics(): String {
            compose.onNodeWithContentDescription("More").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Machining Statistics").performClick()
            compose.onAllNodesWithText("0 ~ 65").assertCountEquals(2)
            val time = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }.first { Regex("\\d+:\\d\\d:\\d\\d").matches(it) }
            compose.onNodeWithText("Done").performClick()
            return time
        }
        val before = statistics()

        // Play: the safety notice is asked once, then playback runs to the end; reset rewinds.
        compose.onNodeWithContentDescription("Play").performClick()
        compose.onNodeWithText("I Understand, Start Simulation").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Pause").fetchSemanticsNodes().isEmpty() &&
            preferences.state.value.acceptedSimulationSafetyNotice }
        compose.onNodeWithContentDescription("Reset playback").performClick()
        compose.onNodeWithContentDescription("Play").performClick()
        compose.onNodeWithText("I Understand, Start Simulation").assertDoesNotExist()
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Pause")).fetchSemanticsNodes().isEmpty() }

        // Step one block forward and back.
        compose.onNodeWithContentDescription("Next Single Block").performClick()
        compose.onNodeWithContentDescription("Previous Single Block").performClick()

        // The rapid feed of the settings changes the estimated time.
        compose.onNodeWithContentDescription("More").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Simulation Settings").performClick()
        compose.onNodeWithText("Speed Preset").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextReplacement("100")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Close").performClick()
        assertNotEquals(before, statistics())
        assertTrue(preferences.state.value.acceptedSimulationSafetyNotice)
    }
}
