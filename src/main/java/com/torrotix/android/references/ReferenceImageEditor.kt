package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import kotlin.math.max

@Composable
fun ReferenceImageEditor(
    ref: ProgramReference,
    preparedImage: Bitmap,
    language: AppLanguage,
    hasAccess: () -> Boolean,
    onRequireAccess: () -> Unit,
    onClose: () -> Unit,
    onSave: suspend (ReferenceProject, Bitmap, Boolean) -> Unit
) {
    val context = LocalContext.current.applicationContext

    val preferences = remember {
        context.getSharedPreferences("program_reference_ui", Context.MODE_PRIVATE)
    }
    val recentFonts = remember {
        mutableStateOf(
            runCatching {
                // Unreadable stored JSON falls back to an empty list rather than failing.
                JSONArray(preferences.getString("recent-fonts-v1", "[]")).let { values ->
                    (0 until values.length()).map { values.getString(it) }
                }
            }.getOrDefault(emptyList())
        )
    }

    // The baseline is keyed on ref.id and used to detect unsaved changes. A reference without a
    // project starts from an empty ReferenceProject.
    val initial = remember(ref.id) { ref.project ?: ReferenceProject() }
    val project = remember { mutableStateOf(initial) }
    val undo = remember { mutableStateOf(emptyList<ReferenceProject>()) }
    val redo = remember { mutableStateOf(emptyList<ReferenceProject>()) }
    val tool = remember { mutableStateOf(ReferenceTool.PEN) }
    val shape = remember { mutableStateOf(MarkKind.ARROW) }
    val color = remember { mutableIntStateOf(0xFF007AFF.toInt()) }
    val width = remember { mutableFloatStateOf(.004f) }
    val selected = remember { mutableStateOf<String?>(null) }
    val shapesOpen = remember { mutableStateOf(false) }
    val coloursOpen = remember { mutableStateOf(false) }
    val fullColourPanel = remember { mutableStateOf(false) }
    val widthOpen = remember { mutableStateOf(false) }
    val saveChoice = remember { mutableStateOf(false) }
    val restorePrompt = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val canvas = remember { mutableStateOf<ReferenceCanvasView?>(null) }
    val textDraft = remember { mutableStateOf<ReferenceMark?>(null) }
    val textDesign = remember { mutableStateOf(ReferenceFontDesign.SYSTEM) }
    val textWeight = remember { mutableFloatStateOf(600f) }
    val textFontName = remember { mutableStateOf<String?>(null) }
    val fontCatalogOpen = remember { mutableStateOf(false) }
    val fontQuery = remember { mutableStateOf("") }
    val fontChoices = remember { mutableStateOf<List<ReferenceFontChoice>>(emptyList()) }
    val fontLicenseOpen = remember { mutableStateOf(false) }
    val requestedFonts = remember { mutableStateOf<List<ReferenceFontAsset>>(emptyList()) }
    val afterFontDownload = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Choices load on the IO dispatcher and stay empty until loading finishes.
    LaunchedEffect(Unit) {
        fontChoices.value = withContext(Dispatchers.IO) { ReferenceTypography.choices() }
    }
    val canvasWidth = remember { mutableIntStateOf(1) }
    val canvasHeight = remember { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()

    val manager = LocalFocusManager.current
    val density = LocalDensity.current
    val textFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the draft id, so focus and the keyboard are requested once per draft.
    LaunchedEffect(textDraft.value?.id) { if (textDraft.value != null) { textFocus.requestFocus(); keyboard?.show() } }
    // Warns once on open about stored text marks whose fonts are invalid. Saving stays blocked
    // until they are changed.
    LaunchedEffect(ref.id) {
        val unavailable = initial.marks
            .filter { it.kind == MarkKind.TEXT && !ReferenceTypography.valid(it) }
            .mapNotNull { it.fontName }
            .distinct()
        if (unavailable.isNotEmpty()) error.value = text(
            language,
            "Fonts unavailable or missing glyphs: ${unavailable.joinToString()}. Choose available fonts before saving.",
            "字体不可用或缺少字形：${unavailable.joinToString()}。请选择可用字体后保存。"
        )
    }

    // Keeps the five most recent fonts, one entry per font family.
    fun recordFont(name: String?) {
        // A null name is stored as "__system__". Entries are deduplicated by family, so two
        // weights of one family keep only the newest. Newest first, capped at five.
        recentFonts.value = (listOf(name ?: "__system__") + recentFonts.value)
            .distinctBy { ReferenceTypography.choice(it)?.family ?: ReferenceFontDownloads.asset(it)?.family ?: it }
            .take(5)
        preferences.edit()
            .putString("recent-fonts-v1", JSONArray(recentFonts.value).toString())
            .apply()
    }

    fun commit(next: ReferenceProject) {
        // Equal projects are ignored so undo never records a no-op. Any real change clears redo.
        if (next != project.value) {
            undo.value = undo.value + project.value
            redo.value = emptyList()
            project.value = next
        }
    }

    // While a text draft is open, edits go to the draft and skip undo. Otherwise the selected mark
    // is changed through commit. With no selection this does nothing.
    fun changeSelected(transform: (ReferenceMark) -> ReferenceMark) {
        val draft = textDraft.value
        if (draft != null) {
            textDraft.value = transform(draft)
        } else {
            val id = selected.value ?: return
            commit(project.value.copy(marks = project.value.marks.map { if (it.id == id) transform(it) else it }))
        }
    }

    fun beginText(point: RefPoint, id: String?) {
        // Reopening an existing mark edits a copy of it. Otherwise a new TEXT mark gets a
        // placeholder box .08 wide and .045 tall from the tap point.
        textDraft.value = project.value.marks.firstOrNull { it.id == id } ?: ReferenceMark(
            kind = MarkKind.TEXT,
            points = listOf(point, RefPoint(point.x + .08f, point.y + .045f)),
            color = color.intValue,
            width = width.floatValue,
            fontDesign = textDesign.value,
            fontWeight = textWeight.floatValue,
            fontName = textFontName.value
        )
        widthOpen.value = false
    }

    fun requestFonts(assets: List<ReferenceFontAsset>, after: () -> Unit) {
        requestedFonts.value = assets
        afterFontDownload.value = after
        widthOpen.value = false
    }

    fun formatText(name: String?, weight: Float, design: ReferenceFontDesign? = null) {
        val target = textDraft.value
            ?: project.value.marks.firstOrNull { it.id == selected.value && it.kind == MarkKind.TEXT }
        // A font that is not yet downloaded is requested first. formatText runs again with the
        // same arguments once the download finishes.
        val missing = ReferenceTypography.missingAsset(name, weight)
        if (missing != null) {
            requestFonts(listOf(missing)) { formatText(name, weight, design) }
            return
        }
        val choice = ReferenceTypography.choice(name)
            ?: ReferenceFontDownloads.requiredAsset(name, weight)?.let { ReferenceTypography.choice(it.name) }
        // Only named fonts are checked, since null means the system font. With a target, the font
        // must also have glyphs for its current text.
        if (name != null && (choice == null || target != null && !choice.supports(target.text))) {
            widthOpen.value = false
            fontCatalogOpen.value = false
            error.value = text(
                language,
                "$name is unavailable or lacks glyphs for this text. Choose another font.",
                "$name 不可用或缺少当前文字字形，请选择其他字体。"
            )
            return
        }
        // Snaps the requested weight to one the chosen font provides. Without a resolver the
        // weight passes through unchanged.
        val resolvedWeight = choice?.resolveWeight?.invoke(weight) ?: weight
        // An explicit design always wins. A named font forces SYSTEM design. With no name, the
        // target's design is kept, or the current default if nothing is targeted.
        val resolvedDesign = design
            ?: if (name == null) target?.fontDesign ?: textDesign.value else ReferenceFontDesign.SYSTEM
        val draft = textDraft.value
        if (draft != null) {
            textDraft.value = draft.copy(fontDesign = resolvedDesign, fontWeight = resolvedWeight, fontName = name)
        } else {
            textDesign.value = resolvedDesign
            textFontName.value = name
            textWeight.floatValue = resolvedWeight
            changeSelected { it.copy(fontDesign = resolvedDesign, fontWeight = resolvedWeight, fontName = name) }
            // Records the font only when it actually changes on an existing mark. This keeps the
            // recent list from reordering on weight-only edits.
            if (target != null && target.fontName != name) recordFont(name)
        }
    }

    fun dismissText() {
        textDraft.value = null
        manager.clearFocus()
        keyboard?.hide()
    }

    fun confirmText() {
        val draft = textDraft.value ?: return
        // Blank text is never committed. It falls through to dismissText, which drops the draft.
        if (draft.text.isNotBlank()) {
            val missing = ReferenceTypography.missingAssets(listOf(draft))
            if (missing.isNotEmpty()) {
                requestFonts(missing) { confirmText() }
                return
            }
            if (!ReferenceTypography.valid(draft)) {
                error.value = text(
                    language,
                    "The chosen font is unavailable or lacks glyphs. Choose another font before confirming.",
                    "所选字体不可用或缺少字形，请选择其他字体后确认。"
                )
                return
            }
            val existing = project.value.marks.any { it.id == draft.id }
            // The 500 cap applies only to adding a mark. Editing an existing mark is still allowed
            // at the limit.
            if (!existing && project.value.marks.size >= 500) {
                error.value = text(language, "Maximum 500 marks per image.", "每张图片最多 500 个标记。")
                return
            }
            // New text marks get a bounding box sized to the text length.
            val mark = if (existing) draft else draft.copy(
                points = listOf(
                    draft.points.first(),
                    RefPoint(
                        draft.points.first().x + max(.08f, draft.text.length * .025f),
                        draft.points.first().y + .045f
                    )
                )
            )
            val marks = project.value.marks
            commit(
                project.value.copy(
                    marks = if (existing) marks.map { if (it.id == mark.id) mark else it } else marks + mark
                )
            )
            recordFont(draft.fontName)
            textDesign.value = draft.fontDesign
            textFontName.value = draft.fontName
            textWeight.floatValue = draft.fontWeight
            selected.value = mark.id
        }
        dismissText()
    }

    fun closeEditor() {
        // Closes without a prompt only when the project equals the baseline and no text draft is
        // open.
        if (project.value == initial && textDraft.value == null) onClose() else discard.value = true
    }

    fun save(copy: Boolean) {
        saveChoice.value = false
        // Checks run in order: access, then unfinished input, then font downloads, then glyph
        // validity. A download retries the whole save afterwards.
        if (!hasAccess()) {
            onRequireAccess()
            return
        }
        if (canvas.value?.gestureActive == true || textDraft.value != null) {
            error.value = text(language, "Finish the gesture or text first.", "请先结束手势或确认文字。")
            return
        }
        val missing = ReferenceTypography.missingAssets(project.value.marks)
        if (missing.isNotEmpty()) {
            requestFonts(missing) { save(copy) }
            return
        }
        if (project.value.marks.filter { it.kind == MarkKind.TEXT }.any { !ReferenceTypography.valid(it) }) {
            error.value = text(
                language,
                "A saved font is unavailable or lacks glyphs. Choose an available font before saving.",
                "已保存字体不可用或缺少字形，请选择可用字体后保存。"
            )
            return
        }
        saving.value = true
        scope.launch {
            // project.value is read when the coroutine runs. On failure the exception message
            // becomes the error. saving resets on both paths.
            runCatching { onSave(project.value, preparedImage, copy) }
                .onSuccess { onClose() }
                .onFailure { error.value = it.message }
            saving.value = false
        }
    }

    Dialog(
        onDismissRequest = ::closeEditor,
        properties = DialogProperties(
            usePlatformDefaultWidth = true,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = LocalView.current
        DisposableEffect(dialogView) {
            // The dialog window is provided by the view itself or by its parent.
            val window = requireNotNull(
                ((dialogView as? DialogWindowProvider)?.window
                    ?: (dialogView.parent as? DialogWindowProvider)?.window)
            ) { "Required value was null." }
            // A separate copy of the attributes, so onDispose can restore the window exactly as it
            // was.
            val previousAttributes = WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
            }
            window.attributes = WindowManager.LayoutParams().apply {
                copyFrom(previousAttributes)
                this.width = WindowManager.LayoutParams.MATCH_PARENT
                this.height = WindowManager.LayoutParams.MATCH_PARENT
                // On API 30+ the window is not inset for system bars and may draw into the display
                // cutout.
                if (Build.VERSION.SDK_INT >= 30) {
                    setFitInsetsTypes(0)
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                }
            }
            onDispose { window.attributes = previousAttributes }
        }
        FullScreenBars(true)
        BackHandler(onBack = ::closeEditor)
        Surface(Modifier.fillMaxSize(), color = CncColors.canvas) {
            ReferenceEditorContent(
                ref, preparedImage, project, initial, undo, redo, tool, shape, color, width, selected,
                textDraft, canvas, error, saveChoice, coloursOpen, fullColourPanel, widthOpen, shapesOpen,
                recentFonts, preferences, textDesign, textWeight, textFontName,
                fontChoices, fontCatalogOpen, fontLicenseOpen, requestedFonts, afterFontDownload,
                fontQuery, restorePrompt, saving, discard, language, context, density, textFocus,
                keyboard, canvasWidth, canvasHeight, scope, onRequireAccess,
                onClose, onSave, hasAccess, manager,
                ::closeEditor, ::commit, ::changeSelected, ::beginText, ::requestFonts, ::formatText,
                ::dismissText, ::confirmText, ::save, ::recordFont
            )
        }
    }
}
