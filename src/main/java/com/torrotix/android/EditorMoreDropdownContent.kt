/*
 * Builds the editor's overflow menu with three entries: editor settings, the learning center and a
 * syntax check. Each label is a composable that reads the app preferences. Each click changes
 * shared MutableState flags, so composables reading them recompose. The syntax entry passes the
 * program, custom instructions, editor text and diagnostics state to runSyntaxCheck, along with
 * the membership check and its callback. That entry is disabled while isCheckingDiagnostics is
 * true.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.torrotix.android.data.CncProgram
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.parser.instructions.CustomInstructionDefinition
import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.ui.CncDropdownMenuItem
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's state instances rather than copies, so every write here lands in the same
 * MutableState the rest of the screen reads. hasMembershipAccess is a function, so access is
 * judged when the syntax item is clicked, not when this object is built.
 */
internal class EditorMoreDropdownContent(
    private val editorMoreExpanded: MutableState<Boolean>,
    private val showingEditorSettings: MutableState<Boolean>,
    private val showingLearningCenter: MutableState<Boolean>,
    private val isCheckingDiagnostics: MutableState<Boolean>,
    private val hasMembershipAccess: () -> Boolean,
    private val onMembershipRequired: (MembershipProtectedFeature) -> Unit,
    private val editorValueState: MutableState<TextFieldValue>,
    private val editorScope: CoroutineScope,
    private val program: CncProgram,
    private val customInstructions: List<CustomInstructionDefinition>,
    private val diagnostics: MutableState<List<Diagnostic>>,
    private val showingDiagnostics: MutableState<Boolean>,
    private val preferences: AppPreferenceState,
) {
    // Each item closes the menu before running its action.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                        CncDropdownMenuItem(
                            { EditorMoreLabelSettings(preferences) },
                            {
                                // Setting editorMoreExpanded to false first means the menu closes
                                // in the same click handler that raises showingEditorSettings.
                                editorMoreExpanded.value = false
                                showingEditorSettings.value = true
                            },
                            leadingIcon = {
                                Icon(Icons.Outlined.Settings, contentDescription = null)
                            },
                        )
                        CncDropdownMenuItem(
                            { EditorMoreLabelLearning(preferences) },
                            {
                                // The same collapse-then-open order applies here, with
                                // showingLearningCenter as the flag raised.
                                editorMoreExpanded.value = false
                                showingLearningCenter.value = true
                            },
                            leadingIcon = {
                                Icon(Icons.Outlined.HelpOutline, contentDescription = null)
                            },
                        )
                        // The syntax item reads isCheckingDiagnostics.value during composition, so
                        // it is redrawn as disabled while that flag is true. A second tap from
                        // this menu cannot start another check until the flag clears.
                        CncDropdownMenuItem(
                            { EditorMoreLabelSyntax(preferences) },
                            {
                                editorMoreExpanded.value = false
                                // runSyntaxCheck receives the state holders and the editor's
                                // CoroutineScope, not snapshots of their values. Any results it
                                // writes to diagnostics, showingDiagnostics or
                                // isCheckingDiagnostics therefore reach every composable reading
                                // those states.
                                runSyntaxCheck(
                                    hasMembershipAccess = hasMembershipAccess,
                                    onMembershipRequired = onMembershipRequired,
                                    editorValueState = editorValueState,
                                    editorScope = editorScope,
                                    isCheckingDiagnostics = isCheckingDiagnostics,
                                    program = program,
                                    customInstructions = customInstructions,
                                    diagnostics = diagnostics,
                                    showingDiagnostics = showingDiagnostics,
                                )
                            },
                            leadingIcon = {
                                Icon(Icons.Outlined.Construction, contentDescription = null)
                            },
                            enabled = !isCheckingDiagnostics.value,
                        )
    }
}
