/*
 * Draws the mark-up editor entirely from state holders and callbacks it is given, and writes user
 * actions back into them. Edits made on the canvas view come back through commit. Undo and redo
 * are lists of whole ReferenceProject snapshots that the toolbar swaps with project. An open text
 * draft floats over the canvas and blocks undo, redo, delete and tool changes until it is
 * confirmed or dismissed. Dialogs, menus and modals appear while their boolean or list state says
 * so, and close by writing that state back.
 */
package com.torrotix.android.references

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColorPanel
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDropdownMenuItem
import com.torrotix.android.ui.CncFullScreenModal

/** The mark-up editor's screen: header, style bar, canvas with the text box, tool bar and prompts. */
@Composable
internal fun ReferenceEditorContent(
    ref: ProgramReference,
    preparedImage: Bitmap,
    project: MutableState<ReferenceProject>,
    initial: ReferenceProject,
    undo: MutableState<List<ReferenceProject>>,
    redo: MutableState<List<ReferenceProject>>,
    tool: MutableState<ReferenceTool>,
    shape: MutableState<MarkKind>,
    color: MutableIntState,
    width: MutableFloatState,
    selected: MutableState<String?>,
    textDraft: MutableState<ReferenceMark?>,
    canvas: MutableState<ReferenceCanvasView?>,
    error: MutableState<String?>,
    saveChoice: MutableState<Boolean>,
    coloursOpen: MutableState<Boolean>,
    fullColourPanel: MutableState<Boolean>,
    widthOpen: MutableState<Boolean>,
    shapesOpen: MutableState<Boolean>,
    recentFonts: MutableState<List<String>>,
    preferences: SharedPreferences,
    textDesign: MutableState<ReferenceFontDesign>,
    textWeight: MutableFloatState,
    textFontName: MutableState<String?>,
    fontChoices: MutableState<List<ReferenceFontChoice>>,
    fontCatalogOpen: MutableState<Boolean>,
    fontLicenseOpen: MutableState<Boolean>,
    requestedFonts: MutableState<List<ReferenceFontAsset>>,
    afterFontDownload: MutableState<(() -> Unit)?>,
    fontQuery: MutableState<String>,
    restorePrompt: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    discard: MutableState<Boolean>,
    language: AppLanguage,
    context: Context,
    textFocus: FocusRequester,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onClose: () -> Unit,
    closeEditor: () -> Unit,
    commit: (ReferenceProject) -> Unit,
    beginText: (RefPoint, String?) -> Unit,
    save: (Boolean) -> Unit,
) {
    // A new confirm action is built on each composition. The Done key and the tick button share
    // it.
    val confirm = ConfirmTextAction(language, textDraft, requestedFonts, afterFontDownload, widthOpen, error, project, undo, redo, preferences, recentFonts, textDesign, textFontName, textWeight, selected, focus, keyboard)
    // The style menus show the draft, else the selected mark, else the defaults.
    val mark = textDraft.value ?: project.value.marks.firstOrNull { it.id == selected.value }
    // This decides whether the style menu offers fonts or line width.
    val isText = mark?.kind == MarkKind.TEXT || tool.value == ReferenceTool.TEXT
    // The insets keep the header and the floating text box clear of system bars and the keyboard.
    Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            CncAppHeaderBar(
                title = text(language, "Edit Image", "编辑图片"),
                actions = {
                    ReferenceImageEditorCancelButton(language, initial, closeEditor, project, textDraft, discard)
                    ReferenceImageEditorSaveButton(language, initial, saving, project, textDraft, saveChoice)
                },
            )
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Undo pushes the current project onto redo and restores the last undo entry. For
                // example, with undo [A, B] and current C, the result is project B, undo [A], redo
                // [C]. The selection is cleared because the restored project may not contain the
                // selected mark.
                IconButton(onClick = {
                    redo.value = redo.value + project.value
                    project.value = undo.value.last()
                    undo.value = undo.value.dropLast(1)
                    selected.value = null
                }, enabled = undo.value.isNotEmpty() && textDraft.value == null) { ReferenceImageEditorUndoIcon(language, undo) }
                // Redo is the mirror of undo, and it is also disabled while a text draft is open.
                IconButton(onClick = {
                    undo.value = undo.value + project.value
                    project.value = redo.value.last()
                    redo.value = redo.value.dropLast(1)
                    selected.value = null
                }, enabled = redo.value.isNotEmpty() && textDraft.value == null) { Icon(Icons.AutoMirrored.Filled.Redo, text(language, "Redo", "重做")) }
                // Deletes the selected mark through commit, the same route as other edits, then
                // clears the selection.
                IconButton(onClick = {
                    commit(project.value.copy(marks = project.value.marks.filterNot { it.id == selected.value }))
                    selected.value = null
                }, enabled = selected.value != null && textDraft.value == null) { Icon(Icons.Default.Delete, text(language, "Delete", "删除")) }
                Box {
                    TextButton(onClick = { widthOpen.value = true }) {
                        Text(if (isText) text(language, "Font", "字体") else text(language, "Width", "粗细"))
                    }
                    DropdownMenu(expanded = widthOpen.value, onDismissRequest = { widthOpen.value = false }, modifier = Modifier.width(260.dp)) {
                        // Font name, weight and design come from a text mark when one is in use.
                        // Otherwise they come from the text tool's own defaults.
                        val textMark = mark?.takeIf { it.kind == MarkKind.TEXT }
                        ReferenceImageEditorDropdownContent(
                            language, isText, mark, recentFonts, if (textMark != null) textMark.fontName else textFontName.value,
                            textMark?.fontWeight ?: textWeight.floatValue, preferences, textDraft, project, selected,
                            requestedFonts, afterFontDownload, widthOpen, fontCatalogOpen, error, textDesign, textFontName,
                            textWeight, undo, redo, textMark?.fontDesign ?: textDesign.value, color, width,
                        )
                    }
                }
                Box {
                    IconButton(onClick = { coloursOpen.value = true }) {
                        // The button shows the current colour as a filled circle.
                        Box(Modifier.size(22.dp).background(Color(color.intValue), CircleShape))
                    }
                    DropdownMenu(expanded = coloursOpen.value, onDismissRequest = { coloursOpen.value = false }) {
                        ColourMenuContent(language, color, textDraft, selected, project, undo, redo, coloursOpen, fullColourPanel)(this)
                    }
                }
                // Restore is offered only when the project differs from the initial one or a text
                // draft is open.
                IconButton(onClick = { restorePrompt.value = true }, enabled = project.value != initial || textDraft.value != null) {
                    RestoreEditIcon(language, initial, project, textDraft)()
                }
                // Reset crop appears only with the crop tool. It commits the project with its crop
                // removed.
                if (tool.value == ReferenceTool.CROP) {
                    TextButton(onClick = { commit(project.value.copy(crop = null)) }, enabled = project.value.crop != null) {
                        ReferenceImageEditorResetCropLabel(language)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory runs once: it stores the view, so the text box can map points to the
                // screen, and wires the image and callbacks. update runs on each recomposition and
                // pushes tool, style and selection into the view. It skips project while a gesture
                // is active, so a drag in progress is not overwritten.
                AndroidView(
                    factory = { viewContext ->
                        ReferenceCanvasView(viewContext).also { view ->
                            canvas.value = view
                            view.image = preparedImage
                            view.editing = true
                            view.project = project.value
                            view.onCommit = commit
                            view.onSelection = { selected.value = it }
                            // When the view reports its limit, the message is shown in the error
                            // dialog below.
                            view.onLimit = { error.value = text(language, "Maximum 500 marks per image.", "每张图片最多 500 个标记。") }
                            view.onText = beginText
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        if (!view.gestureActive) view.project = project.value
                        view.rotation = ref.rotation
                        view.tool = tool.value
                        view.shape = shape.value
                        view.color = color.intValue
                        view.lineWidth = width.floatValue
                        view.selectedId = selected.value
                    },
                )
                // The text box exists only while a draft is open, and it sits over the canvas.
                textDraft.value?.let { draft ->
                    // The text box opens at the mark's first point on screen.
                    val anchor = canvas.value?.screenPoint(draft.points.first())
                    // If the canvas is not ready, the box sits at 0. Negative positions are raised
                    // to 0, so an anchor at (-30, 120) places the box at (0, 120).
                    Surface(
                        Modifier.offset { IntOffset((anchor?.x ?: 0f).toInt().coerceAtLeast(0), (anchor?.y ?: 0f).toInt().coerceAtLeast(0)) }.width(280.dp),
                        RoundedCornerShape(8.dp),
                        color = CncColors.elevatedSurface,
                        border = BorderStroke(1.dp, CncColors.accent),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Every newline is replaced with a space, so even pasted text stays on
                            // one line.
                            BasicTextField(
                                draft.text,
                                { textDraft.value = draft.copy(text = it.replace("\n", " ")) },
                                Modifier.weight(1f).padding(start = 12.dp).focusRequester(textFocus),
                                singleLine = true,
                                textStyle = TextStyle(color = Color(draft.color), fontSize = 16.sp),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { confirm() }),
                            )
                            // Dismiss and confirm both end the draft. Only confirm keeps the text.
                            IconButton(onClick = DismissTextAction(focus, keyboard, textDraft)) { CancelTextIcon(language)() }
                            IconButton(onClick = confirm) { ConfirmTextIcon(language)() }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Each ReferenceTool entry gets one equally wide button. The when has no else
                // branch, so a new tool must be given an icon here.
                ReferenceTool.entries.forEach { value ->
                    val icon: ImageVector = when (value) {
                        ReferenceTool.SELECT -> ReferenceSelectIcon
                        ReferenceTool.PEN -> Icons.Default.Edit
                        // getValue throws if the current shape has no icon in ReferenceShapeIcons.
                        ReferenceTool.SHAPE -> ReferenceShapeIcons.getValue(shape.value)
                        ReferenceTool.TEXT -> Icons.Default.TextFields
                        ReferenceTool.ERASER -> ReferenceEraserIcon
                        ReferenceTool.CROP -> Icons.Default.Crop
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // Switching tools clears the selection. The shape tool also opens its
                        // menu, and all tool buttons are disabled while a text draft is open.
                        IconButton(
                            onClick = {
                                tool.value = value
                                selected.value = null
                                if (value == ReferenceTool.SHAPE) shapesOpen.value = true
                            },
                            enabled = textDraft.value == null,
                        ) {
                            Icon(icon, value.name, tint = if (tool.value == value) CncColors.accent else CncColors.secondaryText)
                        }
                        if (value == ReferenceTool.SHAPE) {
                            DropdownMenu(expanded = shapesOpen.value, onDismissRequest = { shapesOpen.value = false }) {
                                // Pen and text are left out because they have their own tools.
                                // Each label is the enum name lowercased, with underscores turned
                                // into spaces and the first letter capitalised.
                                MarkKind.entries.filter { it != MarkKind.PEN && it != MarkKind.TEXT }.forEach { kind ->
                                    CncDropdownMenuItem(
                                        text = { Text(kind.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                                        onClick = {
                                            shape.value = kind
                                            shapesOpen.value = false
                                        },
                                        leadingIcon = { Icon(ReferenceShapeIcons.getValue(kind), null) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        if (fontCatalogOpen.value) CncFullScreenModal(onDismiss = { fontCatalogOpen.value = false }) {
            // The target is the open draft, or failing that the selected mark if it is a text
            // mark.
            val target = textDraft.value ?: project.value.marks.firstOrNull { it.id == selected.value && it.kind == MarkKind.TEXT }
            // Which fonts are eligible depends on the target's text. An empty string is used when
            // there is no target.
            val eligible = ReferenceTypography.catalogForText(target?.text.orEmpty(), fontChoices.value)
            val query = fontQuery.value.trim()
            // Matching ignores case and looks for the query anywhere in the name. An empty query
            // matches every font.
            val matching = eligible.filter { it.name.contains(query, ignoreCase = true) }
            // Optional fonts are listed only while not yet on the device and when their name
            // matches the query.
            val optionalMatching = ReferenceFontDownloads.optionalAssets.filter {
                !ReferenceFontDownloads.available(context, it) && it.name.contains(query, ignoreCase = true)
            }
            Surface(Modifier.fillMaxSize(), color = CncColors.surface) {
                ReferenceImageEditorBlock(
                    language, eligible, matching, optionalMatching, context, preferences, target, fontCatalogOpen,
                    fontLicenseOpen, fontChoices, fontQuery, textWeight, textDraft, project, selected, requestedFonts,
                    afterFontDownload, widthOpen, error, textDesign, textFontName, undo, redo, recentFonts,
                )()
            }
        }
        if (fontLicenseOpen.value) CncFullScreenModal(onDismiss = { fontLicenseOpen.value = false }) {
            FontLicenseSection(context, language, fontLicenseOpen)
        }
        // On success the catalogue is reloaded and the deferred action runs.
        if (requestedFonts.value.isNotEmpty()) ReferenceFontDownloadDialog(
            requestedFonts.value, language,
            onDismiss = {
                requestedFonts.value = emptyList()
                afterFontDownload.value = null
            },
            onComplete = {
                fontChoices.value = ReferenceTypography.catalog()
                val after = afterFontDownload.value
                requestedFonts.value = emptyList()
                afterFontDownload.value = null
                after?.invoke()
            },
        )
        // Picking a colour sets the tool colour and also recolours the draft or selected mark
        // through changeSelected.
        if (fullColourPanel.value) CncColorPanel(
            language, text(language, "Colour", "颜色"), color.intValue,
            { value ->
                color.intValue = value
                changeSelected(textDraft, selected, project, undo, redo) { it.copy(color = value) }
            },
            { fullColourPanel.value = false },
        )
        // Save updates this attachment and Save Copy adds another. Both go through the same save
        // callback, told apart by its flag.
        if (saveChoice.value) AlertDialog(
            onDismissRequest = { saveChoice.value = false },
            title = { Text(text(language, "Save Image", "保存图片")) },
            text = { Text(text(language, "Save updates this attachment. Save Copy adds another attachment.", "保存会更新当前附件；保存副本会新增附件。")) },
            confirmButton = {
                Row {
                    TextButton(onClick = { save(false) }) { Text(text(language, "Save", "保存")) }
                    TextButton(onClick = { save(true) }) { Text(text(language, "Save Copy", "保存副本")) }
                }
            },
            dismissButton = { TextButton(onClick = { saveChoice.value = false }) { Text(text(language, "Cancel", "取消")) } },
        )
        // Restoring commits the initial project and drops the draft and the selection, so no stale
        // id remains.
        if (restorePrompt.value) AlertDialog(
            onDismissRequest = { restorePrompt.value = false },
            title = { Text(text(language, "Restore This Edit?", "恢复本次编辑？")) },
            confirmButton = {
                TextButton(onClick = {
                    commit(initial)
                    textDraft.value = null
                    selected.value = null
                    restorePrompt.value = false
                }) { Text(text(language, "Restore", "恢复")) }
            },
            dismissButton = { TextButton(onClick = { restorePrompt.value = false }) { Text(text(language, "Cancel", "取消")) } },
        )
        // Discard calls onClose directly, without saving.
        if (discard.value) AlertDialog(
            onDismissRequest = { discard.value = false },
            title = { Text(text(language, "Discard changes?", "放弃修改？")) },
            confirmButton = { TextButton(onClick = onClose) { Text(text(language, "Discard", "放弃"), color = Color.Red) } },
            dismissButton = { TextButton(onClick = { discard.value = false }) { Text(text(language, "Cancel", "取消")) } },
        )
        // Any message set in error, such as the mark limit, is shown until it is acknowledged.
        error.value?.let { message ->
            AlertDialog(
                onDismissRequest = { error.value = null },
                title = { Text(text(language, "Edit Image", "编辑图片")) },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = { error.value = null }) { Text(text(language, "OK", "确定")) } },
            )
        }
        // While saving, the editor is dimmed and a spinner is shown on top.
        if (saving.value) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)), Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
