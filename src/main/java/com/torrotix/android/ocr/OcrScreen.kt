/*
 * Runs a scan flow in Compose: picked or photographed images join a queue, the head of the queue
 * is decoded and given a detected crop boundary, and the user drags its corners before confirming
 * or skipping. Confirming hands the head to preparePendingImages, which adds a cropped/original
 * pair to preparedImages. recognizePrepared then reads every pair in one batch, appends the
 * cleaned text to the preview and deletes the files. The save helpers write that preview into the
 * repository and pass the id on. All state lives in OcrScreen and is passed as the same state
 * objects to the helpers and the action classes, so their writes recompose the screen directly.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.torrotix.android.AppLanguage
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ProgramLibraryFolderIds
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.parser.common.OcrTextNormalizer
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncRoundedTextField
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scan a printed program: pick or take photos, confirm each crop, recognise the prepared images,
 * then save the cleaned text into Scanned or open it in the editor.
 */
@Composable
fun OcrScreen(
    repository: ProgramRepository,
    language: AppLanguage,
    onOpenInLibrary: (String) -> Unit,
    onOpenInEditor: (String) -> Unit,
) {
    // The state below is remembered only for this composition. Only pendingCameraUri is saveable,
    // so everything else starts over if the screen is recreated.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val defaultProgramName = text(language, "Scanned program", "扫描程序")
    // Each pair is (cropped, original), the order recognizePrepared destructures them in, and both
    // files are deleted after a successful batch.
    val preparedImages = remember { mutableStateListOf<Pair<Uri, Uri>>() }
    // Every camera result is added here, even a cancelled one, so the file created for the camera
    // can be deleted later by PreparedImagesDisposer.
    val pendingOriginals = remember { mutableStateListOf<Uri>() }
    // This is the queue of images still to crop, in arrival order. Only its first element is ever
    // decoded or shown.
    val pendingSources = remember { mutableStateListOf<Uri>() }
    // This URI is saveable because it must outlive the trip to the camera app, and the result
    // callback reads it to find the file.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Crop corners are held as image fractions, not pixels. The detected boundary replaces this
    // value before each new image is shown.
    val boundary = remember { mutableStateOf(OcrCropBoundary()) }
    val isLoadingImage = remember { mutableStateOf(false) }
    val isPreparingCrop = remember { mutableStateOf(false) }
    val isRecognizing = remember { mutableStateOf(false) }
    val totalCount = remember { mutableIntStateOf(0) }
    val completedCount = remember { mutableIntStateOf(0) }
    // Counts images that produced text over the whole session, across batches, until clearResult
    // sets it back to zero.
    val recognizedSegmentCount = remember { mutableIntStateOf(0) }
    val previewText = remember { mutableStateOf("") }
    // The initial name is made unique against existing Scanned programs, and clearResult does the
    // same again.
    val programName = remember { mutableStateOf(repository.uniqueScannedProgramName(defaultProgramName)) }
    // This stays null until the first save. After that, every later save reuses this id, so
    // repeated saves update one program rather than adding new ones.
    val savedProgramId = remember { mutableStateOf<String?>(null) }
    val controller = remember { mutableStateOf(Controller.FANUC) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // PreparedImagesDisposer is the effect's result, so its dispose runs when the screen leaves
    // composition. It is given the two lists themselves.
    DisposableEffect(Unit) { PreparedImagesDisposer(preparedImages, pendingOriginals) }
    // Every chosen URI joins the queue. An empty result, as on cancel, adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingSources.addAll(uris)
    }
    // The file is rebuilt from the last segment of the saved content URI. This relies on that
    // segment being the ocr-….jpg name created by the Take photo button.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = pendingCameraUri.value?.let { File(context.cacheDir, "shared/${it.lastPathSegment}") }
        // The URI is cleared before use, so a later callback cannot pick up a stale file.
        pendingCameraUri.value = null
        // The original is always tracked for deletion, but it only enters the crop queue when a
        // picture was actually taken.
        if (file != null) {
            pendingOriginals.add(Uri.fromFile(file))
            if (taken) pendingSources.add(Uri.fromFile(file))
        }
    }

    // The head of the queue is decoded and offered for cropping; preparePendingImages removes it.
    val head = pendingSources.firstOrNull()
    // The effect is keyed on the head, so removing the head cancels any decode still running and
    // starts the next one. The boundary is set before cropBitmap, so the editor first appears with
    // the detected corners already in place.
    LaunchedEffect(head) {
        if (head == null) return@LaunchedEffect
        isLoadingImage.value = true
        try {
            // Decoding runs on the IO dispatcher and boundary detection on Default, which keeps
            // the main thread free for large photos.
            val bitmap = withContext(Dispatchers.IO) { decodeBitmap(context, head) }
            boundary.value = withContext(Dispatchers.Default) { detectBoundary(bitmap) }
            cropBitmap.value = bitmap
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = text(language, "Unable to open this image: ${exception.message}", "无法打开该图片：${exception.message}")
            // Dropping the failed image moves the queue on, and the new head restarts this effect.
            pendingSources.remove(head)
        } finally {
            // This runs after success, failure and cancellation alike, so the pick buttons are
            // never left disabled.
            isLoadingImage.value = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The clear action is given the loading flag and every piece of state that clearResult
        // resets.
        CncAppHeaderBar(
            title = text(language, "Scan Program", "扫描程序"),
            actions = {
                HeaderClearAction(
                    language, isLoadingImage.value, recognizedSegmentCount, previewText, savedProgramId, programName,
                    repository, defaultProgramName, controller, error, notice, totalCount, completedCount, isRecognizing,
                    preparedImages, pendingOriginals, pendingSources, pendingCameraUri,
                )
            },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A non-null cropBitmap means crop mode: the editor and the Skip and Confirm buttons
            // replace the pick, photo and recognise buttons.
            val bitmap = cropBitmap.value
            if (bitmap != null) {
                Text(text(language, "Drag the corners around the program text.", "拖动四角框住程序文字。"))
                CropEditor(bitmap, boundary)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Skip only leaves crop mode and removes the head, so the next queued image
                    // loads. Nothing is added to preparedImages.
                    OutlinedButton(
                        onClick = {
                            cropBitmap.value = null
                            pendingSources.remove(head)
                        },
                        enabled = !isPreparingCrop.value,
                    ) { Text(text(language, "Skip", "跳过")) }
                    // A new ConfirmCropAction is built on each recomposition, so it always holds
                    // the bitmap now on screen. Both buttons stay disabled while a crop is being
                    // prepared, so the same head cannot be confirmed twice.
                    Button(
                        onClick = ConfirmCropAction(
                            pendingSources, scope, isPreparingCrop, error, preparedImages, language, bitmap, context,
                            boundary, cropBitmap,
                        ),
                        enabled = !isPreparingCrop.value,
                        content = { ConfirmButtonContent(language)(this) },
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Picking and photographing are disabled while the head image is decoding.
                    OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !isLoadingImage.value) {
                        Text(text(language, "Choose photos", "选择照片"))
                    }
                    // A fresh uniquely named file under cacheDir/shared is created for each shot.
                    // mkdirs covers the first use, when the folder does not exist yet. The URI is
                    // stored before launch because the result callback needs it.
                    OutlinedButton(
                        onClick = {
                            val file = File(context.cacheDir, "shared/ocr-${UUID.randomUUID()}.jpg")
                            file.parentFile?.mkdirs()
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            pendingCameraUri.value = uri
                            camera.launch(uri)
                        },
                        enabled = !isLoadingImage.value,
                    ) { Text(text(language, "Take photo", "拍照")) }
                }
                // Recognition runs in the composition's scope, so leaving the screen cancels it.
                // It is offered only when prepared images exist and no batch is running.
                Button(
                    onClick = { scope.launch { recognizePrepared(context, language, preparedImages, previewText, recognizedSegmentCount, error, notice, totalCount, completedCount, isRecognizing) } },
                    enabled = preparedImages.isNotEmpty() && !isRecognizing.value,
                    content = { RecognizeButtonContent(language, preparedImages)(this) },
                )
            }
            if (isRecognizing.value) {
                Text(text(language, "Recognizing ${completedCount.intValue}/${totalCount.intValue}", "正在识别 ${completedCount.intValue}/${totalCount.intValue}"))
                // The total is forced to at least 1 so the division never divides by zero. For
                // example, 2 of 3 done gives 0.67, and 0 of 0 gives 0.
                LinearProgressIndicator(
                    progress = { completedCount.intValue / totalCount.intValue.coerceAtLeast(1).toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            notice.value?.let { Text(it, color = CncColors.secondaryText) }
            // The name field, controller chips and save buttons appear only once some text has
            // been recognised.
            if (previewText.value.isNotEmpty()) {
                PreviewTextContent(previewText)()
                CncRoundedTextField(
                    value = programName.value,
                    onValueChange = { programName.value = it },
                    placeholder = text(language, "Program name", "程序名称"),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip appears for every Controller entry, and the chosen value is stored
                    // with the program.
                    Controller.entries.forEach { option ->
                        FilterChip(
                            selected = controller.value == option,
                            onClick = { controller.value = option },
                            label = { Text(option.name) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both buttons save first. One then shows the program in the library and the
                    // other opens it in the editor.
                    OutlinedButton(
                        onClick = SaveScannedProgramAction(repository, language, defaultProgramName, previewText, programName, savedProgramId, controller, error, onOpenInLibrary, onOpenInEditor),
                    ) { Text(text(language, "Save to Scanned", "保存到扫描")) }
                    Button(
                        onClick = OpenScannedProgramAction(repository, language, defaultProgramName, previewText, programName, savedProgramId, controller, error, onOpenInLibrary, onOpenInEditor),
                    ) { Text(text(language, "Open in editor", "在编辑器中打开")) }
                }
            }
        }
    }
}

/**
 * Shows the bitmap with a draggable four-corner outline stored in fractions of the image size.
 */
@Composable
private fun CropEditor(bitmap: Bitmap, boundary: MutableState<OcrCropBoundary>) {
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // The box takes the bitmap's own aspect ratio, so FillBounds does not distort the image and
    // fractions of the box equal fractions of the image. For example, 4000×3000 gives a ratio of
    // 1.33.
    Box(Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height)) {
        Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Canvas(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // This holds the index of the corner grabbed at drag start, 0 to 3 in corners()
                // order, and keeps it for the rest of the drag.
                var corner = 0
                // On start, the grabbed corner is the one nearest the touch in screen pixels. Each
                // drag delta is turned into a fraction, then clamped: on a 1000 px wide box, a 50
                // px drag moves x by 0.05.
                detectDragGestures(
                    onDragStart = { start ->
                        corner = boundary.value.corners().indices.minBy { i ->
                            val point = boundary.value.corners()[i]
                            (Offset(point.x * size.width, point.y * size.height) - start).getDistance()
                        }
                    },
                    onDrag = { change, drag ->
                        change.consume()
                        val point = boundary.value.corners()[corner]
                        val moved = NormalizedCropPoint(point.x + drag.x / size.width, point.y + drag.y / size.height).clamped()
                        boundary.value = boundary.value.withCorner(corner, moved)
                    },
                )
            },
        ) {
            // The fractions are scaled to canvas pixels, and the outline is drawn through the
            // corners in perimeter order and then closed.
            val points = boundary.value.corners().map { Offset(it.x * size.width, it.y * size.height) }
            val outline = Path().apply {
                moveTo(points[0].x, points[0].y)
                points.drop(1).forEach { lineTo(it.x, it.y) }
                close()
            }
            drawPath(outline, CncColors.accent, style = Stroke(2.dp.toPx()))
            // Each corner gets a handle drawn at its position.
            points.forEach { drawCircle(CncColors.accent, 8.dp.toPx(), it) }
        }
    }
}

/**
 * The list order is topLeft, topRight, bottomRight, bottomLeft. It sets both the drawing order and
 * the indices that withCorner accepts.
 */
private fun OcrCropBoundary.corners() = listOf(topLeft, topRight, bottomRight, bottomLeft)

/**
 * The index must follow corners() order. Any index other than 0 to 2 replaces bottomLeft.
 */
private fun OcrCropBoundary.withCorner(index: Int, point: NormalizedCropPoint) = when (index) {
    0 -> copy(topLeft = point)
    1 -> copy(topRight = point)
    2 -> copy(bottomRight = point)
    else -> copy(bottomLeft = point)
}

/** Confirms the crop of the queue's head: crops it, stores both images and queues them for recognition. */
internal fun confirmCrop(
    pendingSources: SnapshotStateList<Uri>,
    scope: CoroutineScope,
    isPreparingCrop: MutableState<Boolean>,
    error: MutableState<String?>,
    preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    language: AppLanguage,
    bitmap: Bitmap,
    context: Context,
    boundary: MutableState<OcrCropBoundary>,
    cropBitmap: MutableState<Bitmap?>,
) {
    // The flag is set at once on click, before the coroutine starts, so the buttons are disabled
    // from the next frame.
    isPreparingCrop.value = true
    // This takes the head at click time. It may be null if the queue was emptied meanwhile.
    val source = pendingSources.firstOrNull()
    // The boundary is read before launching, so drags made while the crop is being prepared do not
    // change what was confirmed.
    val confirmed = boundary.value
    scope.launch {
        preparePendingImages(language, source, bitmap, confirmed, context, error, pendingSources, cropBitmap, preparedImages, isPreparingCrop)
    }
}

/** Recognises every prepared image in order, appends the cleaned text to the preview and drops the images. */
private suspend fun recognizePrepared(
    context: Context,
    language: AppLanguage,
    preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    previewText: MutableState<String>,
    recognizedSegmentCount: MutableIntState,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    totalCount: MutableIntState,
    completedCount: MutableIntState,
    isRecognizing: MutableState<Boolean>,
) {
    // This works on a copy, so images prepared during recognition are not in this batch and are
    // not removed by removeAll afterwards.
    val batch = preparedImages.toList()
    isRecognizing.value = true
    // Old messages are cleared at the start of each run.
    error.value = null
    notice.value = null
    totalCount.intValue = batch.size
    completedCount.intValue = 0
    try {
        // Images are recognised one at a time, in list order. The counter goes up after each one,
        // which drives the progress bar.
        val texts = batch.map { (cropped, _) ->
            recognizeImage(context, cropped).also { completedCount.intValue++ }
        }
        // Blank results are dropped before joining with newlines, then the whole text is
        // normalised and trimmed. For example, ["G01 X1", " ", "M30"] becomes "G01 X1\nM30" before
        // normalisation.
        val recognized = OcrTextNormalizer.normalize(texts.filter { it.isNotBlank() }.joinToString("\n")).trim()
        // Even when nothing is recognised, the batch below is still deleted and removed.
        if (recognized.isEmpty()) {
            error.value = text(language, "No text was recognized.", "未识别到文字。")
        } else {
            // New text goes after the existing preview on a new line. The empty filter avoids a
            // leading newline on the first batch.
            previewText.value = listOf(previewText.value, recognized).filter { it.isNotEmpty() }.joinToString("\n")
            // The count grows by the number of images in the batch, including any that gave blank
            // text.
            recognizedSegmentCount.intValue += batch.size
        }
        // The pairs hold file URIs, so path gives each file to delete. A URI without a path is
        // skipped.
        batch.forEach { (cropped, original) ->
            cropped.path?.let { File(it).delete() }
            original.path?.let { File(it).delete() }
        }
        preparedImages.removeAll(batch)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // On failure the batch stays in preparedImages with its files, so the user can press
        // Recognise again.
        error.value = text(language, "Recognition failed: ${exception.message}", "识别失败：${exception.message}")
    } finally {
        // This resets the flag on every exit path, including cancellation.
        isRecognizing.value = false
    }
}

/** Saves the preview text as a program in Scanned (again under the same id once saved); null when there is nothing to save. */
private fun saveScannedProgram(
    repository: ProgramRepository,
    language: AppLanguage,
    defaultProgramName: String,
    previewText: MutableState<String>,
    programName: MutableState<String>,
    savedProgramId: MutableState<String?>,
    controller: MutableState<Controller>,
    error: MutableState<String?>,
): String? {
    // A blank preview returns null without setting an error, so neither caller navigates.
    val content = previewText.value.trim()
    if (content.isEmpty()) return null
    return try {
        // A blank name falls back to the default. The current id is passed along with the name to
        // uniqueScannedProgramName.
        val name = repository.uniqueScannedProgramName(programName.value.trim().ifEmpty { defaultProgramName }, savedProgramId.value)
        // The program always goes to the SCANNED folder id with folder "OCR". The id is reused
        // once one has been saved, otherwise a new random one is made.
        val saved = repository.save(
            CncProgram(
                id = savedProgramId.value ?: UUID.randomUUID().toString(),
                name = name,
                folder = "OCR",
                folderId = ProgramLibraryFolderIds.SCANNED,
                controller = controller.value,
                content = content,
            ),
        )
        // The id and name returned by the repository are written back to the screen, so the field
        // shows the name actually stored.
        savedProgramId.value = saved.id
        programName.value = saved.name
        saved.id
    } catch (exception: Exception) {
        // A failed save shows the message and returns null, so nothing opens.
        error.value = text(language, "Unable to save: ${exception.message}", "无法保存：${exception.message}")
        null
    }
}

/** Saves into Scanned and shows the program in the library. */
internal fun saveScannedAndShowInLibrary(
    repository: ProgramRepository,
    language: AppLanguage,
    defaultProgramName: String,
    previewText: MutableState<String>,
    programName: MutableState<String>,
    savedProgramId: MutableState<String?>,
    controller: MutableState<Controller>,
    error: MutableState<String?>,
    onOpenInLibrary: (String) -> Unit,
    onOpenInEditor: (String) -> Unit,
) {
    // The library opens only when the save returned an id.
    saveScannedProgram(repository, language, defaultProgramName, previewText, programName, savedProgramId, controller, error)
        ?.let(onOpenInLibrary)
}

/** Saves into Scanned and opens the program in the editor. */
internal fun saveScannedAndOpenInEditor(
    repository: ProgramRepository,
    language: AppLanguage,
    defaultProgramName: String,
    previewText: MutableState<String>,
    programName: MutableState<String>,
    savedProgramId: MutableState<String?>,
    controller: MutableState<Controller>,
    error: MutableState<String?>,
    onOpenInLibrary: (String) -> Unit,
    onOpenInEditor: (String) -> Unit,
) {
    // The editor opens only when the save returned an id.
    saveScannedProgram(repository, language, defaultProgramName, previewText, programName, savedProgramId, controller, error)
        ?.let(onOpenInEditor)
}

/** Clears the result, deletes the prepared and pending images and starts a fresh scan. */
internal fun clearResult(
    preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
    pendingOriginals: SnapshotStateList<Uri>,
    pendingSources: SnapshotStateList<Uri>,
    repository: ProgramRepository,
    defaultProgramName: String,
    recognizedSegmentCount: MutableIntState,
    previewText: MutableState<String>,
    savedProgramId: MutableState<String?>,
    programName: MutableState<String>,
    controller: MutableState<Controller>,
    error: MutableState<String?>,
    pendingCameraUri: MutableState<Uri?>,
    notice: MutableState<String?>,
    totalCount: MutableIntState,
    completedCount: MutableIntState,
) {
    // Dispose runs before the lists are cleared, because it needs their current contents to delete
    // the files.
    PreparedImagesDisposer(preparedImages, pendingOriginals).dispose()
    preparedImages.clear()
    pendingOriginals.clear()
    // Emptying the queue sets the head to null, which ends crop loading in OcrScreen's
    // LaunchedEffect.
    pendingSources.clear()
    pendingCameraUri.value = null
    recognizedSegmentCount.intValue = 0
    previewText.value = ""
    savedProgramId.value = null
    // A fresh unique default name is picked, as when the screen first opens.
    programName.value = repository.uniqueScannedProgramName(defaultProgramName)
    controller.value = Controller.FANUC
    error.value = null
    notice.value = null
    totalCount.intValue = 0
    completedCount.intValue = 0
}
