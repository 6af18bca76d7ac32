/*
 * Puts the native code editor view inside Compose and draws the in-app CNC keyboard. CncCodeEditor
 * builds a NativeCncEditor once, installs listeners that forward edits, taps and stop-mark
 * toggles, and binds the controller to the view's methods. On each update it then pushes
 * appearance, keyboard mode, presentation, text and search state into the view. CncKeyboard
 * chooses key rows from CncKeyboardLayout by page and reports each key as the string it types. The
 * small CncKey and CncKeyChip composables draw the individual buttons.
 */
package com.torrotix.android.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale

/** Line numbers in the gutter are plain decimal, right-aligned by the gutter paint. */
internal fun formatEditorLineNumber(line: Int): String = line.toString()

/** The gutter font follows the program font, a little smaller, never below 10 sp. */
internal fun programLineNumberSizeSp(programFontSizeSp: Float): Float = (programFontSizeSp - 3f).coerceAtLeast(10f)

/**
 * The program text in a NativeCncEditor. Edits come back through onValueChange; controller lets the
 * CNC keyboard type into the view. activeLine is highlighted, displayedLine is scrolled to the centre
 * when it changes, a tap on the gutter toggles a stop mark.
 */
@Composable
fun CncCodeEditor(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
    programFontSize: Int = 16,
    editorSyntaxColors: Map<EditorSyntaxKind, Int> = EditorSyntaxPalette.defaultArgb,
    lineNumbers: Boolean = true,
    listState: LazyListState? = null,
    activeLine: Int? = null,
    stopLines: Set<Int> = emptySet(),
    displayedLine: Int? = null,
    onFocusTap: () -> Unit = {},
    onLineTap: (Int) -> Unit = {},
    onStopToggle: (Int) -> Unit = {},
    controller: CncCodeEditorController = remember { CncCodeEditorController() },
    systemKeyboard: Boolean = true,
    searchMatches: List<IntRange> = emptyList(),
    activeMatch: IntRange? = null,
) {
    // The factory runs only once, so listeners installed there would keep the first callbacks.
    // Reading through these updated states makes each event call the newest lambda that was passed
    // in.
    val latestChange by rememberUpdatedState(onValueChange)
    val latestFocusTap by rememberUpdatedState(onFocusTap)
    val latestLineTap by rememberUpdatedState(onLineTap)
    val latestStopToggle by rememberUpdatedState(onStopToggle)
    // This one-element array holds the last line that was centred and survives recomposition
    // without triggering it; Int.MIN_VALUE means none. Example: displayedLine 40 centres once, and
    // a recomposition with 40 again does nothing. A null resets the array, so a later 40 centres
    // the line again.
    val centered = remember { intArrayOf(Int.MIN_VALUE) }
    // The factory creates the view once. The update block runs on the first composition and again
    // whenever a value it reads changes; it sets the text before the search ranges and the
    // centring, so both of these work on the current text.
    AndroidView(
        factory = { context ->
            NativeCncEditor(context).apply {
                // The view reports the text and the selection start and end, which are wrapped
                // into a TextFieldValue for the caller.
                changeListener = { text, start, end -> latestChange(TextFieldValue(text, TextRange(start, end))) }
                editorTapListener = { latestFocusTap() }
                logicalLineSelectedListener = { latestLineTap(it) }
                stopMarkToggleListener = { latestStopToggle(it) }
                // The method references bind the controller to this view instance, so keyboard
                // input and focus requests reach it. Their order must match bind's parameters.
                controller.bind(
                    ::replaceSelectionFromKeyboard, ::deleteBackwardFromKeyboard, ::centerCurrentSelection,
                    ::centerTextOffset, ::requestEditorFocus, ::clearEditorFocus,
                )
            }
        },
        modifier = modifier,
        update = { editor ->
            editor.setEditorAppearance(programFontSize, editorSyntaxColors)
            editor.setSystemKeyboardEnabled(systemKeyboard)
            editor.setPresentationMode(readOnly, activeLine, stopLines)
            editor.setProgramValue(value)
            editor.setSearchPresentation(searchMatches, activeMatch)
            if (displayedLine != null && displayedLine != centered[0]) editor.centerLogicalLine(displayedLine)
            centered[0] = displayedLine ?: Int.MIN_VALUE
        },
    )
}

/**
 * The in-app CNC keyboard: a shortcut strip, then digits and letters (or symbols), then delete,
 * space, enter and hide.
 */
@Composable
internal fun CncKeyboard(
    language: AppLanguage,
    page: CncKeyboardPage,
    shortcuts: List<CncShortcutTemplate>,
    onPageChange: (CncKeyboardPage) -> Unit,
    onKeyPress: (String) -> Unit,
    onShortcut: (CncShortcutTemplate) -> Unit,
    onDelete: () -> Unit,
    onEnter: () -> Unit,
    onHide: () -> Unit,
) {
    // Outer keyboard column: shortcut strip first, then the key rows for the current page, then
    // the fixed bottom row.
    Column(Modifier.fillMaxWidth().background(CncColors.elevatedSurface).padding(2.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The shortcut strip scrolls sideways, so any number of templates fits without shrinking
        // the chips.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            shortcuts.forEach { template -> CncKeyChip(template.title) { onShortcut(template) } }
        }
        // NUMBERS splits numberGrid into its first five keys and the remaining keys with "0"
        // added, then the operator row. LETTERS puts the inline number row first and turns each
        // letter row into one-character strings.
        val rows = when (page) {
            CncKeyboardPage.SYMBOLS -> CncKeyboardLayout.symbolRows
            CncKeyboardPage.NUMBERS -> listOf(CncKeyboardLayout.numberGrid.take(5), CncKeyboardLayout.numberGrid.drop(5) + "0", CncKeyboardLayout.numericOperators)
            CncKeyboardPage.LETTERS -> listOf(CncKeyboardLayout.inlineNumbers) + CncKeyboardLayout.letterRows.map { row -> row.map(Char::toString) }
        }
        // Every key in these rows sends its own label as the text to insert.
        rows.forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) { row.forEach { key -> CncKey(key, onClick = { onKeyPress(key) }) } } }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // From LETTERS this key goes to SYMBOLS; from SYMBOLS or NUMBERS it goes to LETTERS,
            // so this key never opens the NUMBERS page.
            val next = if (page == CncKeyboardPage.LETTERS) CncKeyboardPage.SYMBOLS else CncKeyboardPage.LETTERS
            CncKey(if (next == CncKeyboardPage.LETTERS) "ABC" else "#+=", onClick = { onPageChange(next) })
            // A weight of 3 makes Space three times as wide as a default key in this row.
            CncKey(text(language, "Space", "空格"), weight = 3f, onClick = { onKeyPress(" ") })
            CncKey("⌫", onClick = onDelete)
            // The label is empty because the icon is drawn instead; contentDescription gives it a
            // spoken name.
            CncKey("", icon = EditorKeyboardReturnIcon, contentDescription = text(language, "Return", "换行"), onClick = onEnter)
            CncKey(text(language, "Hide", "收起"), onClick = onHide)
        }
    }
}

/**
 * Keys share the row width by weight and have a fixed height of 40 dp, so all rows line up.
 */
@Composable
private fun RowScope.CncKey(label: String, weight: Float = 1f, icon: ImageVector? = null, contentDescription: String? = null, onClick: () -> Unit) {
    Box(
        Modifier.weight(weight).height(40.dp).background(Color.White, RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // If an icon is given it is drawn instead of the label.
        if (icon != null) Icon(icon, contentDescription) else Text(label, fontSize = CncTypeScale.L)
    }
}

/**
 * A chip sizes itself to its text rather than taking a weight, because the shortcut strip scrolls
 * sideways.
 */
@Composable
private fun CncKeyChip(label: String, onClick: () -> Unit) {
    Text(label, Modifier.background(Color.White, RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), fontSize = CncTypeScale.M)
}
