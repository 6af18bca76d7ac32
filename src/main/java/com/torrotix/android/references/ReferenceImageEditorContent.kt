/*
 * Runs a full-screen Compose editor that lets the user annotate a reference image with pen
 * strokes, shapes and text, crop it, and save the result through the caller's suspend callback.
 * All edits are held as immutable ReferenceProject snapshots. Every change goes through commit,
 * which pushes the previous snapshot onto an undo list and clears redo, and the embedded
 * ReferenceCanvasView reports its own edits back through the same path. Text is typed into a
 * floating draft box that sits outside the history and becomes a single committed mark when
 * finished. Toolbars, dropdowns and modal dialogs only flip remembered state flags, and the
 * composable re-reads those flags on each recomposition.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrotix.android.AppLanguage
import com.torrotix.android.IosActionPromptDialog
import com.torrotix.android.IosPromptAction
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColorPanel
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncFullScreenModal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ReferenceImageEditor(
    language: AppLanguage, ref: ProgramReference, initial: ReferenceProject, bitmap: Bitmap?,
    scope: CoroutineScope, onSave: suspend (ReferenceProject, Bitmap, Boolean) -> Unit,
    onClose: () -> Unit, hasAccess: () -> Boolean, onRequireAccess: () -> Unit
) {
    val focus = LocalFocusManager.current
    val density = LocalDensity.current
    val keyboard = LocalSoftwareKeyboardController.current
    val textFocus = remember { FocusRequester() }
    // The working snapshot starts as the caller's initial project. Comparing it with initial
    // decides whether Cancel asks to discard and whether Save and Restore are enabled.
    var project by remember { mutableStateOf(initial) }
    // Undo and redo are plain stacks of whole snapshots, with the newest entry last. The buttons
    // pop with last() and dropLast(1).
    var undo by remember { mutableStateOf(emptyList<ReferenceProject>()) }
    var redo by remember { mutableStateOf(emptyList<ReferenceProject>()) }
    // Holds the id of the selected mark, or null when nothing is selected. It is set by the canvas
    // selection callback and by finishing a text draft, and cleared by undo, redo, delete, restore
    // and any tool change.
    var selected by remember { mutableStateOf<String?>(null) }
    var tool by remember { mutableStateOf(ReferenceTool.SELECT) }
    var shape by remember { mutableStateOf(MarkKind.RECTANGLE) }
    // The colour, width, font design, weight and font name below are defaults for new marks. Style
    // pickers update them and also apply the value to the selected mark or the open draft.
    var color by remember { mutableIntStateOf(ReferenceCanvasView.DEFAULT_COLOR) }
    var width by remember { mutableFloatStateOf(2.2f) }
    var textDesign by remember { mutableStateOf(ReferenceFontDesign.STANDARD_BUILTIN) }
    var textWeight by remember { mutableFloatStateOf(2.5f) }
    var textFontName by remember { mutableStateOf("") }
    // A non-null value means the floating text box is open. While it is open, undo, redo, tool
    // changes, duplicate, delete and Save are disabled, and style changes edit the draft without
    // adding history.
    var textDraft by remember { mutableStateOf<ReferenceMark?>(null) }
    var saving by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    var saveChoice by remember { mutableStateOf(false) }
    var shapesOpen by remember { mutableStateOf(false) }
    var widthOpen by remember { mutableStateOf(false) }
    var coloursOpen by remember { mutableStateOf(false) }
    var fullColourPanel by remember { mutableStateOf(false) }
    var restorePrompt by remember { mutableStateOf(false) }
    var fontCatalogOpen by remember { mutableStateOf(false) }
    var fontLicenseOpen by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the canvas size in pixels, updated from onSizeChanged, and is used only to keep the
    // text box inside the canvas.
    var canvasWidth by remember { mutableIntStateOf(0) }
    var canvasHeight by remember { mutableIntStateOf(0) }
    // Kept in a state holder so the text overlay can turn a mark's image point into a screen
    // position once the AndroidView factory has created the canvas.
    val view = remember { mutableStateOf<ReferenceCanvasView?>(null) }
    val appContext = LocalContext.current.applicationContext
    val fontPreferences = remember {
        appContext.getSharedPreferences("reference_fonts", Context.MODE_PRIVATE)
    }
    var recentFonts by remember {
        // Recent font names are stored as one string split on the unit-separator control
        // character. Empty pieces are dropped, so a missing key gives an empty list.
        mutableStateOf(fontPreferences.getString("recent", "").orEmpty()
            .split('\u001F').filter { it.isNotEmpty() })
    }
    var requestedFonts by remember { mutableStateOf<List<ReferenceFontAsset>>(emptyList()) }
    // Holds an action deferred until a font download succeeds. The download dialog's success
    // callback runs it after resetting the download state.
    var afterFontDownload by remember { mutableStateOf<(() -> Unit)?>(null) }
    var fontChoices by remember { mutableStateOf(ReferenceTypography.catalog()) }
    var fontQuery by remember { mutableStateOf("") }

    // The only way a snapshot enters the history. The current project goes onto undo, any redo
    // branch is thrown away, and next becomes current. Example: with undo [A] and current B,
    // commit(C) gives undo [A, B], current C and empty redo.
    fun commit(next: ReferenceProject) {
        undo = undo + project
        redo = emptyList()
        project = next
    }

    // Applies the change to the open text draft, otherwise to the selected mark.
    fun changeSelected(transform: (ReferenceMark) -> ReferenceMark) {
        // An open draft has priority, so a colour or font picked while typing changes only the
        // draft and adds no undo entry. Example: with no draft, selected "a" and marks [a, b], a
        // becomes transform(a), b stays the same, and one undo entry is added.
        val draft = textDraft
        if (draft != null) {
            textDraft = transform(draft)
            return
        }
        // With no draft and no selection the change is silently ignored, but the caller has
        // already updated the matching default.
        val id = selected ?: return
        commit(project.copy(marks = project.marks.map { if (it.id == id) transform(it) else it }))
    }

    fun beginText(point: PointF, annotationId: String?) {
        // Reopens an existing text mark only when the id matches a TEXT mark. Otherwise a new mark
        // with a random id is created at point, using the current colour, width and text style
        // defaults.
        val existing = project.marks.firstOrNull { it.id == annotationId && it.kind == MarkKind.TEXT }
        textDraft = existing ?: ReferenceMark(
            id = UUID.randomUUID().toString(), kind = MarkKind.TEXT, points = listOf(point),
            colorArgb = color, lineWidth = width, fontDesign = textDesign,
            fontWeight = textWeight, fontName = textFontName
        )
        // Closes the width/font menu so it does not stay over the text box.
        widthOpen = false
    }

    fun save(copy: Boolean) {
        // The choice dialog is dismissed before the access check, so a denied save does not leave
        // it open.
        saveChoice = false
        if (!hasAccess()) {
            onRequireAccess()
            return
        }
        // Without a loaded bitmap the method returns before setting saving, so no spinner appears
        // and nothing happens.
        val image = bitmap ?: return
        // The snapshot is captured before launching, so edits made while the save runs do not
        // change what is saved.
        val target = project
        textDraft = null
        widthOpen = false
        saving = true
        scope.launch {
            try {
                onSave(target, image, copy)
                // The editor closes only after onSave returns normally. A thrown exception keeps
                // it open and shows the message in the error dialog.
                onClose()
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            } finally {
                // Runs on both success and failure so the blocking overlay is always removed.
                saving = false
            }
        }
    }

    Box(Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .imePadding()) {
        Column(Modifier.fillMaxSize()) {
            CncAppHeaderBar(
                language.text("Edit Image", "\u7f16\u8f91\u56fe\u7247"),
                navigationIcon = {
                    TextButton(onClick = {
                        if (project != initial || textDraft != null) discard = true else onClose()
                    }) { Text(language.text("Cancel", "\u53d6\u6d88")) }
                },
                actions = {
                    TextButton(
                        onClick = { saveChoice = true },
                        enabled = !saving && textDraft == null && project != initial
                    ) { Text(language.text("Save", "\u4fdd\u5b58")) }
                })
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = {
                        redo = redo + project
                        project = undo.last()
                        undo = undo.dropLast(1)
                        selected = null
                    }, Modifier.size(44.dp), enabled = undo.isNotEmpty() && textDraft == null
                ) {
                    ArrowGlyph(
                        "\u064e",
                        enabled = undo.isNotEmpty(),
                        strong = false
                    )
                }
                IconButton(
                    onClick = {
                        undo = undo + project
                        project = redo.last()
                        redo = redo.dropLast(1)
                        selected = null
                    }, Modifier.size(44.dp), enabled = redo.isNotEmpty() && textDraft == null
                ) {
                    ArrowGlyph(
                        "\u064f",
                        enabled = redo.isNotEmpty(),
                        strong = false
                    )
                }
                // Duplicate, delete and edit-text appear only while a mark is selected.
                selected?.let {
                    IconButton(
                        onClick = duplicateImageMark@{
                            // Re-reads the selection inside the click, because the selection may
                            // have changed since composition. If the id is gone, nothing is
                            // committed.
                            val source = project.marks.firstOrNull { it.id == selected }
                                ?: return@duplicateImageMark
                            commit(
                                project.copy(
                                    marks = project.marks + source.copy(id = UUID.randomUUID().toString())
                                        .moved(0.03f, 0.03f)
                                )
                            )
                        }, Modifier.size(44.dp), enabled = project.marks.size < 500 && textDraft == null
                    ) { ToolGlyph(ToolSymbol.COPY) }
                    IconButton(
                        onClick = {
                            commit(
                                project.copy(marks = project.marks.filterNot { it.id == selected })
                            )
                            selected = null
                        }, Modifier.size(44.dp), enabled = textDraft == null
                    ) { DeleteVectorGlyph() }
                    // The edit-text button is shown only when the selected mark is a TEXT mark.
                    project.marks.firstOrNull { it.id == selected && it.kind == MarkKind.TEXT }
                        ?.let {
                        IconButton(
                            onClick = editImageText@{
                                val mark = project.marks.firstOrNull { it.id == selected }
                                    ?: return@editImageText
                                // Reopens the mark in the text box at its first point. finishDraft
                                // later replaces it in place by id.
                                beginText(mark.points.first(), mark.id)
                            }, Modifier.size(44.dp), enabled = textDraft == null
                        ) { ToolGlyph(ToolSymbol.TEXT, 1.35f) }
                    }
                }
                Box {
                    // The menu reflects the draft if there is one, otherwise the selected mark,
                    // otherwise the defaults.
                    val mark = textDraft ?: project.marks.firstOrNull { it.id == selected }
                    // Font mode is chosen when the mark is text or the TEXT tool is active.
                    // Example: a selected rectangle with the TEXT tool shows font options, but the
                    // design and weight fall back to the defaults because the mark is not text.
                    val textMode = mark?.kind == MarkKind.TEXT || tool == ReferenceTool.TEXT
                    val fontDesign = mark?.takeIf { it.kind == MarkKind.TEXT }?.fontDesign ?: textDesign
                    val fontWeight = mark?.takeIf { it.kind == MarkKind.TEXT }?.fontWeight ?: textWeight
                    val fontName = if (mark?.kind == MarkKind.TEXT) mark.fontName else textFontName
                    IconButton(onClick = { widthOpen = true }, Modifier.size(44.dp)) {
                        Text(
                            if (textMode) language.text("Font", "\u5b57\u4f53")
                            else language.text("Width", "\u7c97\u7ec6")
                        )
                    }
                    DropdownMenu(
                        expanded = widthOpen, onDismissRequest = { widthOpen = false },
                        Modifier.width(if (textMode) 240.dp else 180.dp), shape = RoundedCornerShape(18.dp),
                        containerColor = CncColors.elevatedSurface
                    ) {
                        if (textMode) {
                            recentFonts.forEach { font ->
                                DropdownMenuItem(text = { Text(font) }, trailingIcon = {
                                    if (font == fontName) CheckmarkGlyph(CncColors.accent)
                                }, onClick = {
                                    textFontName = font
                                    textDesign = fontDesign
                                    textWeight = fontWeight
                                    changeSelected {
                                        it.copy(fontName = font, fontDesign = fontDesign, fontWeight = fontWeight)
                                    }
                                    widthOpen = false
                                })
                            }
                            // Opens the full font catalog in place of the dropdown.
                            DropdownMenuItem(text = { Text(language.text("Fonts", "\u5b57\u4f53")) }, onClick = {
                                widthOpen = false
                                fontCatalogOpen = true
                            })
                        } else {
                            // The four fixed stroke widths include 2.2, which is the starting
                            // default.
                            listOf(1.8f, 2.2f, 2.6f, 3.0f).forEach { weight ->
                                val current = mark?.lineWidth ?: width
                                DropdownMenuItem(text = {}, leadingIcon = {
                                    LineWeight(
                                        weight, if (weight == current) CncColors.accent else CncColors.primaryText
                                    )
                                }, trailingIcon = {
                                    if (weight == current) CheckmarkGlyph(CncColors.accent)
                                }, onClick = {
                                    width = weight
                                    changeSelected { it.copy(lineWidth = weight) }
                                    widthOpen = false
                                })
                            }
                        }
                    }
                }
                Box {
                    // The swatch shows the current default colour, not the selected mark's colour.
                    IconButton(onClick = { coloursOpen = true }, Modifier.size(44.dp)) {
                        Box(
                            Modifier
                                .size(22.dp)
                                .background(Color(color), CircleShape)
                        )
                    }
                    DropdownMenu(
                        expanded = coloursOpen, onDismissRequest = { coloursOpen = false },
                        Modifier.width(180.dp), shape = RoundedCornerShape(18.dp),
                        containerColor = CncColors.elevatedSurface
                    ) {
                        DropdownMenuItem(text = { Text(language.text("Colour", "\u989c\u8272")) }, leadingIcon = {
                            Box(
                                Modifier
                                    .size(18.dp)
                                    .background(Color(color), CircleShape)
                            )
                        }, onClick = {
                            coloursOpen = false
                            fullColourPanel = true
                        })
                    }
                }
                IconButton(
                    onClick = { restorePrompt = true }, Modifier.size(44.dp),
                    enabled = project != initial || textDraft != null
                ) { Text(language.text("Restore", "\u6062\u590d")) }
                if (tool == ReferenceTool.CROP) {
                    TextButton(
                        onClick = { commit(project.copy(crop = null)) },
                        enabled = project.crop != null
                    ) {
                        Text(language.text("Reset", "\u91cd\u7f6e"))
                    }
                }
            }
            Box(Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged {
                    // Stores pixel sizes that the text overlay uses to clamp its position.
                    canvasWidth = it.width; canvasHeight = it.height
                }) {
                if (bitmap == null) {
                    // A spinner stands in for the canvas until the caller supplies a bitmap.
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    AndroidView(
                        factory = { context ->
                            ReferenceCanvasView(context).also { canvas ->
                                view.value = canvas
                                canvas.setImage(bitmap)
                                canvas.setEditing(true)
                                canvas.setProject(project)
                                canvas.setOnCommit { commit(it) }
                                canvas.setOnSelection { selected = it }
                                // The canvas reports reaching the mark limit through this
                                // callback, and the message is shown in the shared error dialog.
                                canvas.setOnLimit {
                                    error = language.text(
                                        "Maximum 500 marks per image.",
                                        "\u6bcf\u5f20\u56fe\u7247\u6700\u591a 500 \u4e2a\u6807\u8bb0\u3002"
                                    )
                                }
                                // A text gesture on the canvas opens the draft box at that point,
                                // reusing the mark when the id names an existing text mark.
                                canvas.setOnText { point, value ->
                                    beginText(point, value)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { canvas ->
                            canvas.setImage(bitmap)
                            if (!canvas.gestureActive) canvas.setProject(project)
                            canvas.setRotation(ref.rotation)
                            canvas.setTool(tool)
                            canvas.setShape(shape)
                            canvas.setColor(color)
                            canvas.setLineWidth(width)
                            canvas.setSelectedId(selected)
                        }
                    )
                }
                textDraft?.let { draft ->
                    val canvas = view.value
                    // Before the canvas exists the anchor is null and the box falls back to the
                    // top-left corner.
                    val source = canvas?.screenPoint(draft.points.first())
                    // The box is at most 320dp wide but never wider than the canvas.
                    val preferredWidth = minOf(320.dp, with(density) { canvasWidth.toDp() })
                    // Keeps the box fully inside the canvas horizontally. Example: a 1000px canvas
                    // at density 2.75 gives 320dp = 880px, so x is limited to 0..120 and an anchor
                    // at 500 is drawn at 120. coerceAtLeast(0) keeps the upper bound valid,
                    // because coerceIn throws when the maximum is below the minimum.
                    val safeX = (source?.x ?: 0f).coerceIn(
                        0f, (canvasWidth - with(density) {
                            preferredWidth.toPx()
                        }).coerceAtLeast(0f)
                    )
                    // Does the same vertically, using the box's fixed 60dp height.
                    val safeY =
                        (source?.y ?: 0f).coerceIn(0f, (canvasHeight - with(density) { 60.dp.toPx() }).coerceAtLeast(0f))
                    Surface(
                        Modifier
                            .offset { IntOffset(safeX.toInt(), safeY.toInt()) }
                            .width(preferredWidth),
                        RoundedCornerShape(8.dp),
                        color = CncColors.elevatedSurface,
                        border = BorderStroke(1.dp, CncColors.accent)
                    ) {
                        // Committing the draft creates exactly one undo entry for the whole text
                        // session. A blank body commits nothing, so clearing an existing mark's
                        // text leaves the old mark unchanged.
                        val finishDraft = {
                            val current = textDraft
                            if (current != null && current.textBody.isNotBlank()) {
                                // An existing id is replaced in place, keeping the mark's drawing
                                // order. A new id is appended on top.
                                val marks = if (project.marks.any { it.id == current.id }) {
                                    project.marks.map { if (it.id == current.id) current else it }
                                } else project.marks + current
                                commit(project.copy(marks = marks))
                                // The finished mark becomes the selection, so the style pickers
                                // act on it next.
                                selected = current.id
                            }
                            textDraft = null
                            keyboard?.hide()
                            focus.clearFocus()
                        }
                        // Drops the draft without committing. An existing mark keeps its state
                        // from before the edit.
                        val cancelDraft = {
                            textDraft = null
                            keyboard?.hide()
                            focus.clearFocus()
                        }
                        // Keyed on the draft id, so focus and the keyboard are requested once per
                        // draft and not on every keystroke, since typing keeps the id.
                        LaunchedEffect(draft.id) {
                            textFocus.requestFocus()
                            keyboard?.show()
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(60.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            BasicTextField(
                                draft.textBody,
                                { textDraft = draft.copy(textBody = it.replace("\n", " ")) },
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 12.dp)
                                    .focusRequester(textFocus),
                                singleLine = true,
                                textStyle = referenceTextStyle(
                                    draft.colorArgb,
                                    14.sp,
                                    draft.fontName,
                                    draft.fontDesign
                                ),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    finishDraft()
                                }),
                                decorationBox = { inner ->
                                    Box(contentAlignment = Alignment.CenterStart) {
                                        // Shows a placeholder only while the body is empty, drawn
                                        // in the same style as the typed text.
                                        if (draft.textBody.isEmpty()) Text(
                                            language.text("Text", "\u6587\u5b57"),
                                            style = referenceTextStyle(
                                                draft.colorArgb,
                                                14.sp, draft.fontName, draft.fontDesign
                                            )
                                        )
                                        // The inner field is always drawn, so the cursor stays
                                        // visible behind the placeholder.
                                        inner()
                                    }
                                })
                            // The close button cancels the draft. Only Done commits it.
                            IconButton({ cancelDraft() }, Modifier.size(44.dp)) {
                                CloseGlyph(
                                    color = CncColors.secondaryText, strokeWidth = 2f,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    }
                }
            }
            // The tool bar is capped at 440dp and centred, with one equal-weight cell per
            // ReferenceTool entry.
            Row(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .align(Alignment.CenterHorizontally),
                Arrangement.Center,
                Alignment.Top
            ) {
                ReferenceTool.entries.forEach { value ->
                    val label = when (value) {
                        ReferenceTool.SELECT -> language.text("Select", "\u9009\u62e9")
                        ReferenceTool.PEN -> language.text("Pen", "\u753b\u7b14")
                        ReferenceTool.SHAPE -> language.text("Shapes", "\u5f62\u72b6")
                        ReferenceTool.TEXT -> language.text("Text", "\u6587\u5b57")
                        ReferenceTool.ERASER -> language.text("Eraser", "\u6a61\u76ae\u64e6")
                        ReferenceTool.CROP -> language.text("Crop", "\u88c1\u526a")
                    }
                    Box(Modifier.weight(1f), Alignment.TopStart) {
                        TextButton(
                            onClick = {
                                tool = value
                                selected = null
                                if (value == ReferenceTool.SHAPE) shapesOpen = true
                            }, Modifier
                                .fillMaxWidth()
                                .height(60.dp)
                                .background(
                                    if (tool == value) CncColors.selectedSurface else Color.Transparent
                                ),
                            shape = RectangleShape,
                            enabled = textDraft == null,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                when (value) {
                                    ReferenceTool.SELECT -> ToolGlyph(
                                        ToolSymbol.SELECT,
                                        1.22f,
                                        18.sp, Modifier.height(18.dp)
                                    )

                                    ReferenceTool.PEN -> ArrowGlyph(
                                        "\u0387", fontSize = 23.sp, strong = false,
                                        modifier = Modifier.height(18.dp), offsetX = 2.dp
                                    )

                                    ReferenceTool.SHAPE -> ToolGlyph(
                                        ToolSymbol.SHAPE,
                                        1.12f,
                                        18.sp, Modifier.height(18.dp)
                                    )

                                    ReferenceTool.TEXT -> ToolGlyph(
                                        ToolSymbol.TEXT,
                                        1.1f,
                                        18.sp, Modifier.height(18.dp)
                                    )

                                    ReferenceTool.ERASER -> ToolGlyph(
                                        ToolSymbol.ERASER,
                                        1.2f,
                                        18.sp, Modifier.height(18.dp)
                                    )

                                    ReferenceTool.CROP -> ToolGlyph(
                                        ToolSymbol.CROP,
                                        1.2f,
                                        18.sp, Modifier.height(18.dp)
                                    )
                                }
                                Text(
                                    label,
                                    Modifier.height(14.dp),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Clip,
                                    softWrap = false,
                                    color = LocalContentColor.current
                                )
                            }
                        }
                        // Only the SHAPE cell hosts the shape menu, so the menu is anchored under
                        // that button.
                        if (value == ReferenceTool.SHAPE) {
                            DropdownMenu(
                                expanded = shapesOpen, onDismissRequest = { shapesOpen = false },
                                Modifier.width(180.dp),
                                containerColor = CncColors.elevatedSurface
                            ) {
                                listOf(
                                    MarkKind.RECTANGLE, MarkKind.CIRCLE, MarkKind.TRIANGLE,
                                    MarkKind.PENTAGON, MarkKind.STAR
                                ).forEach { kind ->
                                    DropdownMenuItem(text = {
                                        Text(referenceShapeLabel(language, kind))
                                    }, trailingIcon = {
                                        if (shape == kind) CheckmarkGlyph(CncColors.accent)
                                    }, onClick = {
                                        shape = kind
                                        tool = ReferenceTool.SHAPE
                                        shapesOpen = false
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
        // Full-screen font catalog. The search query is kept here, so it survives closing and
        // reopening the catalog.
        if (fontCatalogOpen) CncFullScreenModal({ fontCatalogOpen = false }) {
            FontCatalogSheet(
                language, fontChoices, recentFonts, fontQuery,
                { fontQuery = it },
                { font ->
                    textFontName = font.key
                    // Unlike the recent-font items, a catalog pick changes only the font name and
                    // keeps the design and weight.
                    changeSelected { it.copy(fontName = font.key) }
                    fontCatalogOpen = false
                },
                { fontLicenseOpen = true }, { fontCatalogOpen = false })
        }
        // The dialog is shown while fonts are queued. Dismissing it clears both the queue and the
        // deferred action without running the action.
        if (requestedFonts.isNotEmpty()) ReferenceFontDownloadDialog(
            requestedFonts, language, {
                requestedFonts = emptyList()
                afterFontDownload = null
            },
            {
                // On success the catalog is reloaded so new fonts appear. The deferred action is
                // read into a local before the state is cleared, so it still runs after the dialog
                // has been reset.
                fontChoices = ReferenceTypography.catalog()
                val after = afterFontDownload
                requestedFonts = emptyList()
                afterFontDownload = null
                after?.invoke()
            })
        if (fontLicenseOpen) CncFullScreenModal({ fontLicenseOpen = false }) {
            FontLicenseSheet(appContext, language) { fontLicenseOpen = false }
        }
        // Each colour change updates the default and, through changeSelected, commits the colour
        // to the selection. Every callback call therefore adds its own undo entry when no draft is
        // open.
        if (fullColourPanel) CncColorPanel(
            language, language.text("Colour", "\u989c\u8272"),
            color, { value ->
                color = value
                changeSelected { it.copy(colorArgb = value) }
            }, { fullColourPanel = false }, false)
        // Both save buttons go through save, which checks access, captures the snapshot and closes
        // the editor only on success. The copy flag is passed straight to the caller's onSave.
        if (saveChoice) IosActionPromptDialog(
            language.text("Save Image", "\u4fdd\u5b58\u56fe\u7247"),
            language.text(
                "Save updates this program's attachment. Save Copy adds another attachment. Output is PNG, up to 4096 px on the long edge. Photos and external files stay unchanged.",
                "\u4fdd\u5b58\u4f1a\u66f4\u65b0\u5f53\u524d\u7a0b\u5e8f\u7684\u9644\u4ef6\uff1b\u4fdd\u5b58\u526f\u672c\u4f1a\u65b0\u589e\u9644\u4ef6\u3002\u8f93\u51fa\u4e3a PNG\uff0c\u6700\u957f\u8fb9\u6700\u591a 4096 \u50cf\u7d20\uff0c\u4e0d\u6539\u76f8\u518c\u53ca\u5916\u90e8\u6587\u4ef6\u3002"
            ), listOf(
                IosPromptAction(language.text("Save", "\u4fdd\u5b58"), key = "reference-save-replace", onClick = {
                    save(false)
                }),
                IosPromptAction(language.text("Save Copy", "\u4fdd\u5b58\u526f\u672c"), key = "reference-save-copy", onClick = {
                    save(true)
                }), IosPromptAction(language.text("Cancel", "\u53d6\u6d88"), onClick = { saveChoice = false })
            ), { saveChoice = false })
        if (restorePrompt) IosActionPromptDialog(
            language.text("Restore This Edit?", "\u6062\u590d\u672c\u6b21\u7f16\u8f91\uff1f"),
            language.text(
                "Restore this visit's initial marks and crop, preserving previously saved edits.",
                "\u6062\u590d\u672c\u6b21\u8fdb\u5165\u65f6\u7684\u6807\u8bb0\u4e0e\u88c1\u526a\uff0c\u4fdd\u7559\u6b64\u524d\u4fdd\u5b58\u7684\u7f16\u8f91\u3002"
            ), listOf(
                IosPromptAction(
                    language.text("Restore", "\u6062\u590d"),
                    onClick = {
                        commit(initial)
                        textDraft = null
                        selected = null
                        focus.clearFocus()
                        restorePrompt = false
                    }),
                IosPromptAction(
                    language.text("Cancel", "\u53d6\u6d88"),
                    onClick = { restorePrompt = false })
            ), { restorePrompt = false })
        // Discard closes without saving. Cancel only hides the prompt and keeps the edits.
        if (discard) IosActionPromptDialog(
            language.text("Discard changes?", "\u653e\u5f03\u4fee\u6539\uff1f"),
            null,
            listOf(
                IosPromptAction(
                    language.text("Discard", "\u653e\u5f03"),
                    Color.Red,
                    onClick = onClose
                ),
                IosPromptAction(
                    language.text("Cancel", "\u53d6\u6d88"),
                    onClick = { discard = false })
            ), { discard = false })
        // Save failures and the mark-limit message share this dialog. Clearing error hides it.
        error?.let { message ->
            IosActionPromptDialog(
                language.text("Edit Image", "\u7f16\u8f91\u56fe\u7247"),
                message,
                listOf(
                    IosPromptAction(
                        language.text("OK", "\u786e\u5b9a"),
                        onClick = { error = null })),
                { error = null })
        }
        // Drawn last in the outer Box, so the dimmed overlay sits above all editor content while a
        // save is running.
        if (saving) Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.20f)), Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }
}
