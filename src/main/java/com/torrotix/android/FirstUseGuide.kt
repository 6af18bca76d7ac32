/*
 * Shows the first-use guide and starts the tour the user picks. FirstUseGuide sets the completion
 * preference, then hands the chosen action to a start reference built from the shared navigation
 * and simulation states. FirstUseGuideScreen draws one card per FirstUseAction and calls back with
 * the tapped action. startFirstUseAction writes those shared states: which practice program is
 * guided, which screen shows, and which guide step is active.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncRadius
import com.torrotix.android.ui.CncTypeScale

/**
 * The guide of a first start, after the safety notice. Skipping it or choosing a tour marks it
 * completed, so it is not shown again; a chosen tour then starts.
 */
@Composable
internal fun FirstUseGuide(
    appPreferences: AppPreferences,
    repository: ProgramRepository,
    guidedProgramId: MutableState<String?>,
    selectedId: MutableState<String?>,
    editorDraft: EditorDraftSnapshot,
    interactiveGuideStep: MutableState<InteractiveGuideStep?>,
    screenState: MutableState<Screen>,
    editorReturnScreen: MutableState<Screen>,
    simulationReturnScreen: MutableState<Screen>,
    simulationSessionId: MutableIntState,
    appPreferenceState: State<AppPreferenceState>,
    simulationCachedResult: MutableState<CachedSimulationAnalysis?>,
) {
    // Every piece of shared state is captured here except the action, which is supplied when a
    // card is tapped.
    val start = StartFirstUseActionReference(
        repository, editorDraft, guidedProgramId, selectedId, interactiveGuideStep, screenState,
        editorReturnScreen, simulationReturnScreen, simulationSessionId, simulationCachedResult
    )
    // replay is false because this is the first start; Skip only records completion and starts no
    // tour.
    FirstUseGuideScreen(appPreferenceState.value.language, false, { appPreferences.setFirstUseGuideCompleted(true) }) { action ->
        appPreferences.setFirstUseGuideCompleted(true)
        // Completion is recorded before the tour starts, so the guide stays marked as done even if
        // the tour is abandoned.
        start(action)
    }
}

/** The guided tours to choose from; replay is true when it is opened again from the settings. */
@Composable
internal fun FirstUseGuideScreen(
    language: AppLanguage,
    replay: Boolean,
    onClose: () -> Unit,
    onStart: (FirstUseAction) -> Unit
) {
    // The padding comes after verticalScroll, so it scrolls with the content instead of framing a
    // fixed viewport.
    Column(
        Modifier.fillMaxSize().background(CncColors.canvas).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text(language, "Welcome to CNC Path", "欢迎使用 CNC Path"), fontSize = CncTypeScale.XL, fontWeight = FontWeight.SemiBold)
        Text(
            text(language, "Choose a guided tour, or start with the program library.", "选择一个引导教程，或直接进入程序库。"),
            color = CncColors.secondaryText,
            fontSize = CncTypeScale.m
        )
        // Cards follow the enum's declaration order, and the exhaustive when means each new
        // FirstUseAction needs a title here.
        FirstUseAction.entries.forEach { action ->
            val title = when (action) {
                FirstUseAction.G71_WORKFLOW -> text(language, "G71 roughing: from the library to the simulation", "G71 粗车：从程序库到仿真")
                FirstUseAction.NEW_PROGRAM -> text(language, "Create a program", "新建程序")
                FirstUseAction.LIBRARY_OPERATIONS -> text(language, "Library operations", "程序库操作")
                FirstUseAction.EDITOR_OPERATIONS -> text(language, "Editor operations", "编辑器操作")
                FirstUseAction.SIMULATION_TOOLS -> text(language, "Simulation tools", "仿真工具")
            }
            Surface({ onStart(action) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(CncRadius.control), color = CncColors.surface) {
                Text(title, Modifier.padding(16.dp), fontSize = CncTypeScale.l)
            }
        }
        // The same close callback serves both modes; only its label changes, to "Done" on replay
        // and "Skip" otherwise.
        TextButton(onClose, Modifier.align(Alignment.CenterHorizontally)) {
            Text(text(language, if (replay) "Done" else "Skip", if (replay) "完成" else "跳过"), color = CncColors.accent, fontSize = CncTypeScale.l)
        }
    }
}

/**
 * Starts a tour at its first step. The G71, editor and simulation tours work on the practice copy
 * of the G71 sample in My Programs; without it they stay in the library.
 */
internal fun startFirstUseAction(
    repository: ProgramRepository,
    editorDraft: EditorDraftSnapshot,
    guidedProgramId: MutableState<String?>,
    selectedId: MutableState<String?>,
    interactiveGuideStep: MutableState<InteractiveGuideStep?>,
    screen: MutableState<Screen>,
    editorReturnScreen: MutableState<Screen>,
    simulationReturnScreen: MutableState<Screen>,
    simulationSessionId: MutableIntState,
    simulationCachedResult: MutableState<CachedSimulationAnalysis?>,
    action: FirstUseAction
) {
    // Only the three tours that work on a program ask for the practice copy; the library and
    // new-program tours get null.
    val practice = when (action) {
        FirstUseAction.G71_WORKFLOW, FirstUseAction.EDITOR_OPERATIONS, FirstUseAction.SIMULATION_TOOLS ->
            repository.ensureFirstUseG71Program()
        else -> null
    }
    // This is written for every tour, so a library or new-program tour clears a guided id left by
    // an earlier tour.
    guidedProgramId.value = practice?.id
    // LIBRARY is the default; the editor and simulation branches below overwrite it only when a
    // practice program exists.
    screen.value = Screen.LIBRARY
    interactiveGuideStep.value = when (action) {
        FirstUseAction.G71_WORKFLOW -> InteractiveGuideStep.G71_OPEN_MY_PROGRAMS
        FirstUseAction.NEW_PROGRAM -> InteractiveGuideStep.NEW_PROGRAM_PROPERTIES
        FirstUseAction.LIBRARY_OPERATIONS -> InteractiveGuideStep.LIBRARY_OPEN_MY_PROGRAMS
        // If practice is null, let yields null: no guide step is set, the screen stays on LIBRARY,
        // and selection and draft are untouched.
        FirstUseAction.EDITOR_OPERATIONS -> practice?.let {
            selectedId.value = it.id
            // Any held draft is cleared so the editor opens on the practice program rather than on
            // leftover edits.
            editorDraft.value = null
            editorReturnScreen.value = Screen.LIBRARY
            screen.value = Screen.EDITOR
            InteractiveGuideStep.EDITOR_TOOLBAR
        }
        FirstUseAction.SIMULATION_TOOLS -> practice?.let {
            selectedId.value = it.id
            // Incrementing the session id and dropping the cached analysis keep a result from an
            // earlier run out of the new simulation.
            simulationSessionId.intValue += 1
            simulationCachedResult.value = null
            simulationReturnScreen.value = Screen.LIBRARY
            screen.value = Screen.SIMULATION
            InteractiveGuideStep.SIMULATION_TOP_TOOLS
        }
    }
}
