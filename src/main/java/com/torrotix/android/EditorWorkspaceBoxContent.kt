package com.torrotix.android

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.CncCodeEditorController
import com.torrotix.android.editor.CncKeyboardPage
import com.torrotix.android.editor.CncShortcutTemplate
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.editor.EditorTextOperations
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.Diagnostic
import kotlinx.coroutines.CoroutineScope

// Content of the editor workspace's box-with-constraints; holds the captured state and
// settings that the content reads.
private class EditorWorkspaceBoxContent(
    private val screenHeightDp: Int,
    private val interactiveGuideStep: InteractiveGuideStep?,
    private val preferences: AppPreferenceState,
    private val onInteractiveGuideStepChanged: (InteractiveGuideStep) -> Unit,
    private val isExpandedToolbar: Boolean,
    private val expandedToolbarSpacing: Dp,
    private val systemImeVisible: Boolean,
    private val searchOpen: MutableState<Boolean>,
    private val replaceMode: MutableState<Boolean>,
    private val searchTarget: MutableState<EditorSearchTarget>,
    private val searchFocusRequest: MutableIntState,
    private val sessionUsesSystemKeyboard: MutableState<Boolean>,
    private val cncKeyboardVisible: MutableState<Boolean>,
    private val matches: MutableState<List<EditorTextOperations.Match>>,
    private val selectedMatchIndex: MutableIntState,
    private val program: CncProgram?,
    private val changed: Boolean,
    private val programMenuExpanded: MutableState<Boolean>,
    private val isFromSimulation: Boolean,
    private val onDone: () -> Unit,
    private val confirmSimulation: MutableState<Boolean>,
    private val onSimulate: () -> Unit,
    private val folderPrograms: List<CncProgram>,
    private val pendingSwitchId: MutableState<String>,
    private val onSwitchProgram: (String) -> Unit,
    private val folderDisplayName: String?,
    private val undoHistory: MutableState<List<TextFieldValue>>,
    private val redoHistory: MutableState<List<TextFieldValue>>,
    private val editorValueState: MutableState<TextFieldValue>,
    private val diagnostics: MutableState<List<Diagnostic>>,
    private val actionFeedback: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val showingDiagnostics: MutableState<Boolean>,
    private val isCheckingDiagnostics: MutableState<Boolean>,
    private val nativeEditorController: CncCodeEditorController,
    private val repository: ProgramRepository,
    private val draftStorage: EditorDraftStorage,
    private val onProgramSaved: (CncProgram) -> Unit,
    private val confirmClear: MutableState<Boolean>,
    private val hasMembershipAccess: () -> Boolean,
    private val onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    private val editorScope: CoroutineScope,
    private val customInstructions: List<CustomInstructionDefinition>,
    private val showingLearningCenter: MutableState<Boolean>,
    private val showingEditorSettings: MutableState<Boolean>,
    private val editorMoreExpanded: MutableState<Boolean>,
    private val currentMatch: EditorTextOperations.Match?,
    private val screenConfiguration: Configuration,
    private val presentedSearchRanges: List<IntRange>,
    private val focusManager: FocusManager,
    private val firstVisibleLine: MutableIntState,
    private val nativeEditorContentReady: MutableState<Boolean>,
    private val softwareKeyboardController: SoftwareKeyboardController?,
    private val editorContentReady: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
    private val viewportRestoreLine: MutableState<Int?>,
    private val findFocusRequester: FocusRequester,
    private val searchQuery: MutableState<String>,
    private val replaceFocusRequester: FocusRequester,
    private val replacement: MutableState<String>,
    private val text: String,
    private val confirmReplaceAll: MutableState<Boolean>,
    private val pendingSystemKeyboard: MutableState<Boolean>,
    private val pendingCncKeyboard: MutableState<Boolean>,
    private val suggestions: List<CncShortcutTemplate>,
    private val keyboardPage: MutableState<CncKeyboardPage>,
    private val uppercase: MutableState<Boolean>,
    private val completionSuggestions: List<CncShortcutTemplate>,
    private val showingKeyboardHint: MutableState<Boolean>,
    private val onEditorKeyboardHintDismissed: (Boolean) -> Unit,
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit>
