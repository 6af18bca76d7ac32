/*
 * Shows one page of a program reference in a dialog, loading its bitmap on the IO dispatcher and
 * swapping to the image editor once editing has been prepared. The viewer keeps its state in
 * remembered holders and passes the same holders to ReferenceViewerLayer and
 * prepareReferenceEditing, which change them directly. Preparation checks for missing fonts first;
 * if any are found, a font download dialog appears, and completing it runs preparation again.
 * FullScreenBars switches the dialog window's fullscreen flag, dim and status bars, and restores
 * the flag and bars when it leaves.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReferenceViewer(
    ref: ProgramReference,
    index: Int,
    count: Int,
    files: ReferenceFiles,
    language: AppLanguage,
    viewport: ReferenceViewport?,
    onViewport: (ReferenceViewport) -> Unit,
    onRotation: (Int) -> Unit,
    onClose: () -> Unit,
    onAdjacent: (Int) -> Unit,
    hasAccess: () -> Boolean,
    onRequireAccess: () -> Unit,
    onSave: suspend (ReferenceProject, Bitmap?, Boolean) -> Unit
) {
    // Fullscreen, preparing and overflow-menu flags have no key, so they carry over when the
    // reference changes, unlike the ref.id-keyed editing state below.
    val fullscreenState = remember { mutableStateOf(false) }
    val editingState = remember(ref.id) { mutableStateOf(false) }
    var editing by editingState
    val editImageState = remember(ref.id) { mutableStateOf<Bitmap?>(null) }
    val editImage by editImageState
    val preparingEditState = remember { mutableStateOf(false) }
    val requiredFontsState = remember(ref.id) { mutableStateOf<List<ReferenceFontAsset>>(emptyList()) }
    var requiredFonts by requiredFontsState
    val moreState = remember { mutableStateOf(false) }
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The saved page is clamped to the valid range, so page 5 with pageCount 3 becomes 2, and a
    // null viewport gives 0; pageCount must be at least 1, since coerceIn throws when the maximum
    // is below the minimum.
    val pageState = remember(ref.id) { mutableIntStateOf((viewport?.page ?: 0).coerceIn(0, ref.pageCount - 1)) }
    val page by pageState
    val viewportState = remember(ref.id) { mutableStateOf(viewport) }
    val canvasState = remember { mutableStateOf<ReferenceCanvasView?>(null) }
    // Error text and retry count are keyed on asset and page, so moving to another page starts
    // with no error and a count of 0.
    val errorState = remember(ref.asset, page) { mutableStateOf<String?>(null) }
    var error by errorState
    val retryState = remember(ref.asset, page) { mutableIntStateOf(0) }
    // Reloads on asset, page, rotation or retry changes. Clearing value first keeps the previous
    // page from showing while the new one loads.
    val bitmapState = produceState<Bitmap?>(initialValue = null, ref.asset, page, ref.rotation, retryState.intValue) {
        value = null
        value = runCatching {
            // The loader is given the page state holder itself rather than the current page
            // number.
            withContext(Dispatchers.IO) { ReferenceViewerBitmapLoader(files, ref, pageState).load() }
        }.onFailure {
            // Cancellation is rethrown so that a reload cancelled by a key change is not recorded
            // as a read error.
            if (it is CancellationException) throw it
            error = it.message ?: text(language, "Unable to read reference", "无法读取附件")
        }.getOrNull()
    }
    val bitmap by bitmapState

    // The editor replaces the whole dialog; editImage is non-null here because preparation sets it
    // before it sets editing to true.
    if (editing) {
        ReferenceImageEditor(
            ref,
            requireNotNull(editImage),
            language,
            hasAccess,
            onRequireAccess,
            { editing = false },
            onSave
        )
        return
    }
    // The bare progress dialog shows only while nothing has loaded and nothing has failed; an
    // error falls through to the full layer so it can be shown there.
    if (bitmap == null && error == null) {
        Dialog(onDismissRequest = onClose, content = referenceViewerProgress)
        return
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = !fullscreenState.value
        )
    ) {
        // ReferenceViewerLayer returns a composable, which is invoked at once with the trailing
        // call.
        ReferenceViewerLayer(
            fullscreenState, ref, moreState, language, hasAccess, scope, context, requiredFontsState,
            editImageState, bitmapState, files, editingState, errorState, onRequireAccess, onRotation,
            preparingEditState, onClose, viewportState, pageState, onViewport, canvasState, retryState,
            index, onAdjacent, count
        )()
    }
    if (requiredFonts.isNotEmpty()) {
        ReferenceFontDownloadDialog(
            assets = requiredFonts,
            language = language,
            onDismiss = { requiredFonts = emptyList() },
            onComplete = {
                requiredFonts = emptyList()
                if (hasAccess()) {
                    // Preparation runs again after the download, so the fonts are checked a second
                    // time before the editor opens.
                    prepareReferenceEditing(scope, context, ref, files, language, requiredFontsState, editImageState, bitmapState, editingState, errorState, preparingEditState)
                } else onRequireAccess()
            }
        )
    }
}

/** Asks for missing fonts first, otherwise loads the image to edit and opens the editor. */
internal fun prepareReferenceEditing(
    scope: CoroutineScope,
    context: Context,
    ref: ProgramReference,
    files: ReferenceFiles,
    language: AppLanguage,
    requiredFonts: MutableState<List<ReferenceFontAsset>>,
    editImage: MutableState<Bitmap?>,
    bitmap: State<Bitmap?>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
    preparingEdit: MutableState<Boolean>,
) {
    // Returns early while a preparation is under way.
    if (preparingEdit.value) return
    scope.launch {
        preparingEdit.value = true
        try {
            val missing = withContext(Dispatchers.IO) { loadMissingAssets(context, ref) }
            if (missing.isNotEmpty()) {
                requiredFonts.value = missing
            } else {
                // An already prepared image is reused; with no base asset, the page on screen is
                // edited, and requireNotNull throws if it has not loaded, which ends in the
                // generic error below.
                editImage.value = editImage.value ?: if (ref.baseAsset == null) {
                    requireNotNull(bitmap.value)
                } else {
                    withContext(Dispatchers.IO) { loadReferenceBitmap(files, ref) }
                }
                editing.value = true
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            error.value = text(
                language,
                "Unable to prepare this image for editing. Please retry.",
                "暂时无法准备图片编辑，请重试。"
            )
        } finally {
            preparingEdit.value = false
        }
    }
}

@Composable
fun FullScreenBars(visible: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, visible) {
        val provider = view as? DialogWindowProvider
        // The dialog window is taken from the view, or else from its parent.
        val window = provider?.window ?: (view.parent as? DialogWindowProvider)?.window
        // Records whether FLAG_FULLSCREEN was already set before any change: a set flag gives
        // true, a clear flag gives false, and a missing window gives true, since null != true.
        val wasFullscreen =
            window?.attributes?.let { (it.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 } != true
        fun update() {
            if (window == null) return
            val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
            if (visible) window.addFlags(flag) else window.clearFlags(flag)
            // In fullscreen the backdrop dim is removed entirely; otherwise it is 0.28.
            window.setDimAmount(if (visible) 0f else 0.28f)
            WindowCompat.getInsetsController(window, view).apply {
                if (visible) hide(WindowInsetsCompat.Type.statusBars())
                else show(WindowInsetsCompat.Type.statusBars())
            }
        }
        // Reapply whenever the window regains focus and once after the next layout pass.
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) update()
        }
        view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        // Posting defers the first update until after the view's next layout pass.
        view.post { update() }
        onDispose {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
            if (window == null) return@onDispose
            val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
            // Restores the recorded flag and status bar visibility, but the dim is always reset to
            // 0.28 rather than to its earlier value.
            if (wasFullscreen) window.addFlags(flag) else window.clearFlags(flag)
            window.setDimAmount(0.28f)
            WindowCompat.getInsetsController(window, view).apply {
                if (wasFullscreen) hide(WindowInsetsCompat.Type.statusBars())
                else show(WindowInsetsCompat.Type.statusBars())
            }
        }
    }
}
