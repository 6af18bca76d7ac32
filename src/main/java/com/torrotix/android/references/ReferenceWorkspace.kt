/*
 * Manages a program's attached reference files, images and PDFs, from a draggable floating button.
 * ReferenceWorkspace keeps the transient UI state in remembered holders and hands them to the
 * dropdown content, the viewer and its own dialogs. Setting a holder (selected, action, chooser,
 * copyingSample, hidePrompt, error) is how the matching screen or dialog opens. Picked files go
 * through importReferences, and saves from the viewer go through saveReferenceEdit. Rotation,
 * deletion and copies all change the program's list through repository.updateReferences, and most
 * failures land in one shared error dialog.
 */
package com.torrotix.android.references

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramLibraryTree
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Stores files picked or shared as references of a program (images or PDFs). */
fun importReferences(context: Context, repository: ProgramRepository, programId: String, uris: List<Uri>): List<ProgramReference> {
    // The display name comes from the OpenableColumns.DISPLAY_NAME query. When the query gives no
    // cursor, no row or a null name, the URI's last path segment is used instead, or an empty
    // string.
    val imported = uris.map { uri ->
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
        // requireNotNull throws when the provider returns no stream. The list update runs only
        // after the whole map, so one failing URI means the program's list gains none of the
        // batch.
        repository.referenceFiles.import(name, requireNotNull(context.contentResolver.openInputStream(uri)))
    }
    // The new references go after the existing ones, in the order they were picked.
    repository.updateReferences(programId) { it + imported }
    return imported
}

/**
 * The mark-up save path: renders the project over the unedited image, stores the PNG and either
 * replaces the reference or adds a copy. Both keep the original as baseAsset and the marks as
 * project, so a later edit starts from them.
 */
fun saveReferenceEdit(repository: ProgramRepository, programId: String, ref: ProgramReference, project: ReferenceProject, image: Bitmap, copy: Boolean): ProgramReference {
    // Rendering and storing both happen before the list update, so a failure in either leaves the
    // program's references as they were.
    val saved = repository.referenceFiles.saveRendered(ReferenceRenderer.render(image, project))
    // With copy, the stored PNG becomes a new reference that keeps the source's name and rotation.
    // Otherwise the source keeps its id and other fields, and only the asset fields change, with
    // pageCount set to 1. baseAsset keeps the first unedited asset. For example, editing asset A
    // sets baseAsset to A, and editing that result again still keeps A rather than the first PNG.
    val edited = (if (copy) saved.copy(name = ref.name, rotation = ref.rotation) else ref.copy(
        asset = saved.asset, extension = saved.extension, mime = saved.mime, byteCount = saved.byteCount, pageCount = 1,
    )).copy(baseAsset = ref.baseAsset ?: ref.asset, project = project)
    // A copy is appended at the end, while a replacement keeps its position because it is matched
    // by id.
    repository.updateReferences(programId) { list -> if (copy) list + edited else list.map { if (it.id == ref.id) edited else it } }
    return edited
}

internal fun guardedReferenceAction(hasAccess: () -> Boolean, onRequireAccess: () -> Unit, action: () -> Unit) {
    if (hasAccess()) action() else onRequireAccess()
}

/** A built-in sample must be copied to My Programs first; otherwise the picker opens. */
internal fun ReferenceSampleImport(
    repository: ProgramRepository,
    language: AppLanguage,
    program: CncProgram,
    onPause: () -> Unit,
    error: MutableState<String?>,
    copyingSample: MutableState<Boolean>,
    chooser: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    hasAccess: () -> Boolean,
    onRequireAccess: () -> Unit,
) {
    // The menu closes before the access check, so it closes even when access is refused.
    menu.value = false
    guardedReferenceAction(hasAccess, onRequireAccess) {
        // onPause runs for every allowed outcome, including the sample prompt and the limit error.
        onPause()
        val folderId = program.folderId
        // The order of the branches matters. A program inside the built-in samples always gets the
        // copy prompt, even with 20 references. A null folderId skips that check. Otherwise 20 or
        // more references raise the limit error, and only below 20 does the picker request go out.
        when {
            folderId != null && ProgramLibraryTree(repository.folderEntries.value).isInBuiltInSamples(folderId) -> copyingSample.value = true
            program.references.size >= 20 -> error.value = text(language, "Maximum 20 attachments per program", "每个程序最多 20 个附件")
            else -> chooser.value = true
        }
    }
}

@Composable
internal fun ReferenceSampleLabel(language: AppLanguage) = Text(text(language, "Add Drawing or Photo", "添加图纸或照片"))

@Composable
internal fun ReferenceSampleIcon() = referenceWorkspaceAddIcon()

@Composable
internal fun ReferenceSuppressLabel(language: AppLanguage) = Text(text(language, "Hide Floating Ball", "隐藏悬浮球"))

@Composable
internal fun ReferenceSuppressIcon() = referenceWorkspaceVisibilityOffIcon()

@Composable
internal fun ReferenceActionIcon(language: AppLanguage) =
    Icon(Icons.Default.MoreHoriz, text(language, "Attachment Actions", "附件操作"), tint = CncColors.accent)

@Composable
internal fun ReferenceThumbnail(reference: ProgramReference, files: ReferenceFiles) {
    // Keyed on reference.asset, so the thumbnail reloads when an edit swaps the asset but not when
    // only the rotation changes. Decoding runs on IO with maximumEdge 160, and any exception
    // leaves the bitmap null.
    val bitmap by produceState<Bitmap?>(null, reference.asset) {
        value = withContext(Dispatchers.IO) { runCatching { files.bitmap(reference, maximumEdge = 160) }.getOrNull() }
    }
    // The fixed 56 by 48 dp box keeps rows the same size while the bitmap loads or when it fails.
    // Crop fills the box and trims the overflowing side.
    Box(Modifier.size(56.dp, 48.dp), contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it.asImageBitmap(), null, Modifier.size(56.dp, 48.dp), contentScale = ContentScale.Crop) }
    }
}

/**
 * The floating reference ball of the editor (screen "editor") and the simulation (screen
 * "simulation"): its menu lists the program's references, adds new ones, and opens the viewer and
 * the mark-up editor. Its position and visibility are kept in the program_reference_ui preferences.
 */
@Composable
fun ReferenceWorkspace(
    language: AppLanguage,
    screen: String,
    program: CncProgram,
    repository: ProgramRepository,
    hasAccess: () -> Boolean,
    onRequireAccess: () -> Unit,
    onPause: () -> Unit = {},
    onSampleCopied: (CncProgram) -> Unit = {},
) {
    val context = LocalContext.current
    val (prefs, settings) = referencePreferences()
    // Returning here also drops the viewer and every dialog, because they are all composed further
    // down.
    if (!settings.visible) return
    val scope = rememberCoroutineScope()
    val files = repository.referenceFiles
    val menu = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<String?>(null) }
    val action = remember { mutableStateOf<ProgramReference?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val copyingSample = remember { mutableStateOf(false) }
    val chooser = remember { mutableStateOf(false) }
    val hideSuppress = remember { mutableStateOf(false) }
    val hidePrompt = remember { mutableStateOf(false) }
    // Viewports are kept per reference id while the same program is shown, and they start empty
    // again when program.id changes.
    val viewports = remember(program.id) { mutableStateOf(emptyMap<String, ReferenceViewport>()) }
    // Cancelling the picker gives an empty list, which does nothing. Imports run on IO, and any
    // exception goes to the error dialog, using the generic message only when the exception
    // carries none.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            runCatching { withContext(Dispatchers.IO) { importReferences(context, repository, program.id, uris) } }
                .onFailure { error.value = it.message ?: text(language, "Unable to attach the file", "无法添加附件") }
        }
    }
    // chooser is a one-shot request: it is cleared in the same composition that launches the
    // picker, so each request opens the picker once.
    if (chooser.value) {
        chooser.value = false
        picker.launch(arrayOf("image/*", "application/pdf"))
    }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The button is 56 dp, so its free travel is the box size minus 56 dp on each axis.
        val maxX = with(density) { (maxWidth - 56.dp).toPx() }
        val maxY = with(density) { (maxHeight - 56.dp).toPx() }
        val saved = if (screen == "editor") settings.editor else settings.simulation
        // Positions are kept as fractions of the free width and height; the default is the right edge.
        val x = remember(saved) { mutableFloatStateOf(saved?.first ?: 1f) }
        val y = remember(saved) { mutableFloatStateOf(saved?.second ?: 0f) }
        Box(
            Modifier
                .offset { IntOffset((x.floatValue * maxX).roundToInt(), (y.floatValue * maxY).roundToInt()) }
                .pointerInput(screen) {
                    // During a drag only the live state changes. The fractions are written under
                    // this screen's keys when the drag ends, so the editor and the simulation each
                    // keep their own spot.
                    detectDragGestures(onDragEnd = {
                        prefs.edit().putFloat("$screen-x", x.floatValue).putFloat("$screen-y", y.floatValue).apply()
                    }) { change, drag ->
                        change.consume()
                        // Drag pixels become a fraction of the free width. coerceAtLeast(1f)
                        // guards the division when the box is no wider than the button. Example: a
                        // 100 px drag across 1000 px of free width adds 0.1, and the result is
                        // clamped to 0..1.
                        x.floatValue = (x.floatValue + drag.x / maxX.coerceAtLeast(1f)).coerceIn(0f, 1f)
                        y.floatValue = (y.floatValue + drag.y / maxY.coerceAtLeast(1f)).coerceIn(0f, 1f)
                    }
                },
        ) {
            FloatingActionButton(onClick = { menu.value = true }, Modifier.size(56.dp), shape = CircleShape, containerColor = CncColors.elevatedSurface) {
                Icon(Icons.Default.AttachFile, text(language, "Reference Drawings", "图纸参考"), tint = CncColors.accent)
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // The content receives the same holders the code below reads, so the viewer and
                // dialogs open from whatever it sets in them.
                ReferenceDropdownContent(
                    language, program, hasAccess, onRequireAccess, repository, onPause, settings, prefs, selected, menu,
                    files, action, error, copyingSample, chooser, hideSuppress, hidePrompt,
                )
            }
        }
    }
    val references = program.references
    // The viewer shows only while selected matches a current reference. After a delete the id
    // matches nothing, so index is -1 and the viewer disappears.
    val index = references.indexOfFirst { it.id == selected.value }
    if (index >= 0) {
        val ref = references[index]
        // getOrNull ignores steps past either end, so paging does not wrap. onSave saves on IO; a
        // copy moves the viewer to the new reference, while a replacement keeps its id and stays
        // selected.
        ReferenceViewer(
            ref, index, references.size, files, language, viewports.value[ref.id],
            onViewport = { viewports.value = viewports.value + (ref.id to it) },
            onRotation = { rotation ->
                runCatching { repository.updateReferences(program.id) { list -> list.map { if (it.id == ref.id) it.copy(rotation = rotation) else it } } }
                    .onFailure { error.value = it.message }
            },
            onClose = { selected.value = null },
            onAdjacent = { step -> references.getOrNull(index + step)?.let { selected.value = it.id } },
            hasAccess = hasAccess,
            onRequireAccess = onRequireAccess,
            onSave = { project, image, copy ->
                val edited = withContext(Dispatchers.IO) { saveReferenceEdit(repository, program.id, ref, project, requireNotNull(image), copy) }
                if (copy) selected.value = edited.id
            },
        )
    }
    // Both buttons clear action first, so the dialog closes even when the operation fails; a
    // failure shows up in the error dialog instead.
    action.value?.let { ref ->
        AlertDialog(
            onDismissRequest = { action.value = null },
            title = { Text(ref.name) },
            confirmButton = {
                Row {
                    // Export hands the file to other apps through shareReference.
                    TextButton(onClick = {
                        action.value = null
                        runCatching { shareReference(context, files, ref) }.onFailure { error.value = it.message }
                    }) { Text(text(language, "Export", "导出")) }
                    // Delete filters the entry out of the program's list by id. If that reference
                    // was open, the index check above then closes the viewer.
                    TextButton(onClick = {
                        action.value = null
                        runCatching { repository.updateReferences(program.id) { list -> list.filterNot { it.id == ref.id } } }
                            .onFailure { error.value = it.message }
                    }) { Text(text(language, "Delete", "删除"), color = androidx.compose.ui.graphics.Color.Red) }
                }
            },
            dismissButton = { TextButton(onClick = { action.value = null }) { Text(text(language, "Cancel", "取消")) } },
        )
    }
    // Copy passes a non-null result of copyBuiltInSample to onSampleCopied; a null result just
    // closes the dialog with no message.
    if (copyingSample.value) AlertDialog(
        onDismissRequest = { copyingSample.value = false },
        title = { Text(text(language, "Copy to My Programs", "复制到我的程序")) },
        text = { Text(text(language, "Samples cannot hold attachments. Copy this sample to My Programs first.", "示例不能保存附件，请先复制到我的程序。")) },
        confirmButton = {
            TextButton(onClick = {
                copyingSample.value = false
                repository.copyBuiltInSample(program.id)?.let(onSampleCopied)
            }) { Text(text(language, "Copy", "复制")) }
        },
        dismissButton = { TextButton(onClick = { copyingSample.value = false }) { Text(text(language, "Cancel", "取消")) } },
    )
    if (hidePrompt.value) AlertDialog(
        onDismissRequest = { hidePrompt.value = false },
        title = { Text(text(language, "Hide Floating Ball?", "隐藏悬浮球？")) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // hideSuppress is remembered, so the checkbox keeps its state between openings of
                // this prompt.
                Checkbox(hideSuppress.value, { hideSuppress.value = it })
                Text(text(language, "Do not remind me again", "下次不再提示"))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                hidePrompt.value = false
                prefs.edit().putBoolean("visible", false).putBoolean("suppress", hideSuppress.value).apply()
            }) { Text(text(language, "Hide", "隐藏")) }
        },
        dismissButton = { TextButton(onClick = { hidePrompt.value = false }) { Text(text(language, "Cancel", "取消")) } },
    )
    // There is one shared message slot, so a new failure replaces any message that is still
    // showing.
    error.value?.let { message ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { error.value = null }) { Text(text(language, "OK", "确定")) } },
        )
    }
}

private fun shareReference(context: Context, files: ReferenceFiles, ref: ProgramReference) {
    // The reference is exported into a shared folder under the app's cache directory.
    val file = files.export(ref, File(context.cacheDir, "shared"))
    // getUriForFile throws unless this authority matches a FileProvider configured to cover the
    // shared cache folder.
    val uri = FileProvider.getUriForFile(context, "com.torrotix.android.fileprovider", file)
    // The read grant lets the receiving app open the content URI. The reference's mime type
    // narrows the chooser to apps that handle images or PDFs.
    val send = Intent(Intent.ACTION_SEND).setType(ref.mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, ref.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
