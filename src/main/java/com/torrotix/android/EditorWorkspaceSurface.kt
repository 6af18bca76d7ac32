/*
 * Draws the full-screen program-issues view, which has a header and a list of diagnostics. It
 * reads the shared diagnostics state and orders the list for display, showing either a notice that
 * there are no issues or one row per entry. Tapping a row moves the shared editor selection to the
 * start of that diagnostic's line and sets showingDiagnostics to false.
 */
package com.torrotix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.torrotix.android.simulation.Diagnostic
import com.torrotix.android.simulation.SimulationPresentation
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors

/**
 * Holds no state of its own. Every value it reads or writes is a MutableState passed in by the
 * caller, so its writes are seen by any composable that reads the same states.
 */
class EditorWorkspaceSurface(
    private val preferences: AppPreferenceState,
    private val showingDiagnostics: MutableState<Boolean>,
    private val editorValueState: MutableState<TextFieldValue>,
    private val diagnostics: MutableState<List<Diagnostic>>
) {
    @Composable
    operator fun invoke() {
        Surface(
            color = CncColors.surface,
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            Column {
                CncAppHeaderBar(
                    title = text(preferences.language, "Program Issues", "程序问题"),
                    actions = editorHeaderActions(preferences, showingDiagnostics)
                )

                val rawDiagnostics = diagnostics.value
                // Keyed on the list instance, so ordering runs again only when a new list is
                // assigned, not on every recomposition.
                val orderedDiagnostics = remember(rawDiagnostics) {
                    SimulationPresentation.orderedDiagnostics(rawDiagnostics ?: emptyList())
                }

                // An empty ordered list shows a notice that finding no issues does not guarantee
                // safe machining.
                if (orderedDiagnostics.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text(
                                preferences.language,
                                "No issues found. This is not a machining-safety guarantee.",
                                "未发现问题；这不代表加工安全。"
                            ),
                            color = CncColors.secondaryText,
                            modifier = Modifier.padding(24.dp)
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().background(CncColors.elevatedSurface),
                        contentPadding = PaddingValues(horizontal = 16.dp)
                    ) {
                        // Each row's jump handler captures its own diagnostic, so a tap always
                        // targets the line of the row that was tapped.
                        items(orderedDiagnostics) { diagnostic ->
                            DiagnosticListRow(diagnostic, onJump = {
                                editorValueState.value = editorValueState.value.copy(
                                    selection = TextRange(editorLineStart(editorValueState.value.text, diagnostic.line))
                                )
                                showingDiagnostics.value = false
                            }, language = preferences.language)
                        }
                    }
                }
            }
        }
    }

}
