/*
 * Shows a full-screen dialog for annotating a prepared reference image and keeps all editor state
 * here as remembered Compose state. That state and the local commit, beginText and save functions
 * go to ReferenceEditorContent, which does the drawing and the panels. Saving runs in a fixed
 * order: access check, no active gesture or text draft, download of missing font assets with a
 * retry, font validation, and finally onSave in a coroutine, which closes the editor only on
 * success. While the dialog is shown its window is widened to the full screen, and the old window
 * attributes are put back on dispose.
 */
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
    // The application context is used for the preferences lookup below and is passed down to the
    // content.
    val context = LocalContext.current.applicationContext

    val preferences = remember {
        context.getSharedPreferences("program_reference_ui", Context.MODE_PRIVATE)
    }
    // The recent font list is read from a JSON array string, and a missing key falls back to "[]".
    // Malformed JSON or a non-string element makes runCatching give an empty list instead of
    // throwing.
    val recentFonts = remember {
        mutableStateOf(
            runCatching {
                JSONArray(preferences.getString("recent-fonts-v1", "[]")).let { values ->
                    (0 until values.length()).map { values.getString(it) }
                }
            }.getOrDefault(emptyList())
        )
    }

    // Keyed on ref.id, so a reference without a saved project starts from a new ReferenceProject.
    // closeEditor and the content use this value as the baseline for the current project.
    val initial = remember(ref.id) { ref.project ?: ReferenceProject() }
    val project = remember { mutableStateOf(initial) }
    val undo = remember { mutableStateOf(emptyList<ReferenceProject>()) }
    val redo = remember { mutableStateOf(emptyList<ReferenceProject>()) }
    val tool = remember { mutableStateOf(ReferenceTool.PEN) }
    val shape = remember { mutableStateOf(MarkKind.ARROW) }
    // toInt keeps the bit pattern of the Long literal, which is too large for a signed Int as
    // written.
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
    // This holds the action to run after the requested fonts are downloaded, and save uses it to
    // retry itself.
    val afterFontDownload = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The catalog loads once, off the main thread, and fontChoices stays empty until it arrives.
    LaunchedEffect(Unit) {
        fontChoices.value = withContext(Dispatchers.IO) { loadReferenceFontCatalog() }
    }
    val scope = rememberCoroutineScope()

    val manager = LocalFocusManager.current
    val textFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the draft's id, so focus and the keyboard are requested each time a draft starts or
    // switches to another mark. Clearing the draft relaunches the effect, but the null check makes
    // it do nothing.
    LaunchedEffect(textDraft.value?.id) { if (textDraft.value != null) { textFocus.requestFocus(); keyboard?.show() } }
    // Runs once per reference to warn about text marks that fail validation. mapNotNull drops
    // marks with no fontName, so such marks still block saving but are not named in the message,
    // and distinct lists each font only once.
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

    // Every project change goes through commitProject, which is handed the undo and redo stacks
    // together with the new project.
    fun commit(next: ReferenceProject) = commitProject(project, undo, redo, next)

    // An id that matches an existing mark reopens that mark for editing. A null or unknown id
    // creates a new text mark from the current colour, width and font settings, with its second
    // point offset from the tap; for example, (0.5, 0.5) gives (0.58, 0.545). The width panel is
    // closed in both cases.
    fun beginText(point: RefPoint, id: String?) {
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

    // One remembered instance serves both dialog dismissal and the back handler, so both close
    // paths behave the same.
    val closeEditor = remember { ReferenceImageEditorCloseAction(initial, onClose, project, textDraft, discard) }

    fun save(copy: Boolean) {
        saveChoice.value = false
        // Access is checked first, so a user without access never sees the other save errors.
        if (!hasAccess()) {
            onRequireAccess()
            return
        }
        // While the canvas is not yet attached, gestureActive reads as null, which is not true, so
        // only a real gesture or an open text draft blocks saving.
        if (canvas.value?.gestureActive == true || textDraft.value != null) {
            error.value = text(language, "Finish the gesture or text first.", "请先结束手势或确认文字。")
            return
        }
        val missing = ReferenceTypography.missingAssets(project.value.marks)
        if (missing.isNotEmpty()) {
            // Saving stops here; the retry passed to requestFonts calls save again with the same
            // copy flag, and that call checks everything again.
            requestFonts(requestedFonts, afterFontDownload, widthOpen, missing) { save(copy) }
            return
        }
        // This runs only after the assets are present, so it catches fonts that are still unusable
        // or lack glyphs for the text.
        if (project.value.marks.filter { it.kind == MarkKind.TEXT }.any { !ReferenceTypography.valid(it) }) {
            error.value = text(
                language,
                "A saved font is unavailable or lacks glyphs. Choose an available font before saving.",
                "已保存字体不可用或缺少字形，请选择可用字体后保存。"
            )
            return
        }
        // The saving flag is cleared after either outcome. onClose runs only when onSave returns
        // normally, and a failure shows the exception message, which may be null.
        saving.value = true
        scope.launch {
            runCatching { onSave(project.value, preparedImage, copy) }
                .onSuccess { onClose() }
                .onFailure { error.value = it.message }
            saving.value = false
        }
    }

    Dialog(
        onDismissRequest = closeEditor,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = LocalView.current
        // Keyed on the dialog's view, so the window is adjusted again if that view changes.
        DisposableEffect(dialogView) {
            // The dialog window comes from the view itself or from its parent, and the call throws
            // if neither provides one.
            val window = requireNotNull(
                ((dialogView as? DialogWindowProvider)?.window
                    ?: (dialogView.parent as? DialogWindowProvider)?.window)
            ) { "Required value was null." }
            // A detached copy of the current attributes is kept so that onDispose can restore them
            // exactly.
            val previousAttributes = WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
            }
            window.attributes = WindowManager.LayoutParams().apply {
                copyFrom(previousAttributes)
                this.width = WindowManager.LayoutParams.MATCH_PARENT
                this.height = WindowManager.LayoutParams.MATCH_PARENT
                // setFitInsetsTypes(0) makes the window fit no system insets, and together with
                // the cutout mode this lets the content draw behind the bars and the cutout. Both
                // calls need API 30.
                if (Build.VERSION.SDK_INT >= 30) {
                    setFitInsetsTypes(0)
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                }
            }
            onDispose { window.attributes = previousAttributes }
        }
        FullScreenBars(true)
        BackHandler(onBack = closeEditor)
        Surface(Modifier.fillMaxSize(), color = CncColors.canvas) {
            // All state objects are passed by reference, so changes made inside the content update
            // this composable's state directly.
            ReferenceEditorContent(
                ref, preparedImage, project, initial, undo, redo, tool, shape, color, width, selected,
                textDraft, canvas, error, saveChoice, coloursOpen, fullColourPanel, widthOpen, shapesOpen,
                recentFonts, preferences, textDesign, textWeight, textFontName,
                fontChoices, fontCatalogOpen, fontLicenseOpen, requestedFonts, afterFontDownload,
                fontQuery, restorePrompt, saving, discard, language, context, textFocus,
                manager, keyboard, onClose, closeEditor, ::commit, ::beginText, ::save
            )
        }
    }
}
