/*
 * Renders the reference viewer screen as one Compose column: a header bar with actions and close
 * navigation, an image area hosting a ReferenceCanvasView, an optional error row with a retry
 * button, a page stepper for PDF references, an edit progress bar, and a bottom bar with previous,
 * fit and next. All state arrives as caller-owned Compose state holders, and the class reads and
 * writes them but creates none of its own. The stored viewport and the page counter are kept in
 * step. Every viewport the canvas reports is stamped with the current page, and turning a page
 * clears the stored viewport. Moving between references goes through the onAdjacent callback, and
 * a retry only clears the error and bumps a counter.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale
import kotlinx.coroutines.CoroutineScope

/**
 * Takes every dependency as a constructor field so the composable body needs no parameters, and
 * invoking an instance emits the screen. Most fields are passed straight on to
 * ReferenceViewerHeaderActions, while index and count bound the previous and next buttons.
 */
internal class ReferenceViewerContent(
    private val reference: ProgramReference,
    private val more: MutableState<Boolean>,
    private val language: AppLanguage,
    private val hasAccess: () -> Boolean,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val requiredFonts: MutableState<List<ReferenceFontAsset>>,
    private val editImage: MutableState<Bitmap?>,
    private val bitmap: State<Bitmap?>,
    private val files: ReferenceFiles,
    private val editing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onRequireAccess: () -> Unit,
    private val onRotation: (Int) -> Unit,
    private val preparingEdit: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val viewport: MutableState<ReferenceViewport?>,
    private val page: MutableIntState,
    private val onViewport: (ReferenceViewport) -> Unit,
    private val canvas: MutableState<ReferenceCanvasView?>,
    private val retry: MutableIntState,
    private val index: Int,
    private val onAdjacent: (Int) -> Unit,
    private val count: Int,
) {

    @Composable
    operator fun invoke() {
        Column {
            CncAppHeaderBar(
                title = reference.name,
                modifier = Modifier.height(64.dp),
                actions = {
                    ReferenceViewerHeaderActions(
                        more = more,
                        language = language,
                        reference = reference,
                        hasAccess = hasAccess,
                        scope = scope,
                        appContext = appContext,
                        requiredFonts = requiredFonts,
                        editImage = editImage,
                        bitmap = bitmap,
                        files = files,
                        editing = editing,
                        error = error,
                        onRequireAccess = onRequireAccess,
                        onRotation = onRotation,
                        preparingEdit = preparingEdit,
                        fullScreen = fullScreen,
                    )
                },
                navigationIcon = {
                    ReferenceViewerHeaderNav(
                        language = language,
                        onClose = onClose,
                    )
                },
            )
            HorizontalDivider(color = CncColors.border)
            // In full-screen mode the image area takes the column's remaining height through
            // weight. Otherwise it is a full-width square, so its height equals the column's
            // width.
            Box(
                modifier = if (fullScreen.value) {
                    Modifier.weight(1f).fillMaxWidth()
                } else {
                    Modifier.fillMaxWidth().aspectRatio(1f)
                },
                contentAlignment = Alignment.Center,
            ) {
                // Nothing is drawn until a bitmap exists. The factory builds the canvas view once
                // for this node, and the update lambda runs on later recompositions to push
                // changed state into it.
                bitmap.value?.let { image ->
                    AndroidView(
                        factory = { context ->
                            ReferenceCanvasView(context).also { view ->
                                canvas.value = view
                                // Image, rotation and editing mode are set before the viewport is
                                // restored, so the restore applies to this image at this rotation.
                                view.image = image
                                view.rotation = reference.rotation
                                view.editing = false
                                // Reported viewports always carry the currently shown page.
                                val restored = (viewport.value ?: view.snapshotViewport()).copy(
                                    page = page.intValue,
                                )
                                // When no viewport is stored, the view's own snapshot is used, and
                                // either way it is stamped with the current page. For example,
                                // with no stored viewport and page 3, the snapshot is copied with
                                // page = 3, then restored, stored and reported.
                                view.restoreViewport(restored)
                                // Each later viewport change from the canvas is re-stamped with
                                // the page current at that moment, written to shared state and
                                // forwarded to the caller.
                                view.onViewport = {
                                    val next = it.copy(page = page.intValue)
                                    viewport.value = next
                                    onViewport(next)
                                }
                                // The starting viewport is stored and reported right away, so the
                                // caller has it before the user pans or zooms.
                                viewport.value = restored
                                onViewport(restored)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            view.image = image
                            if (view.rotation != reference.rotation) {
                                // A rotation change makes the old viewport meaningless, so the
                                // view is refit instead of restored.
                                view.rotation = reference.rotation
                                view.fit()
                            } else {
                                // With an unchanged rotation the stored viewport is reapplied.
                                // When it is null, for example just after a page turn, nothing is
                                // restored here.
                                viewport.value?.let { view.restoreViewport(it) }
                            }
                        },
                    )
                }
            }
            // The error row shows only while a message is set. Retry clears the message and
            // increments the retry counter.
            error.value?.let {
                Column {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(
                        onClick = {
                            error.value = null
                            retry.intValue++
                        },
                        content = { Text(text(language, "Retry", "重试")) },
                    )
                }
            }
            // The page stepper appears only for PDFs. The stored page is zero-based and the label
            // is one-based. For example, page 0 of pageCount 5 shows "1 / 5" with previous
            // disabled, and next stays enabled until page 4.
            if (reference.isPdf) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The stored viewport is cleared along with the page change, so the previous
                    // page's pan and zoom are not carried onto the new page.
                    IconButton(
                        onClick = {
                            page.intValue--
                            viewport.value = null
                        },
                        enabled = page.intValue > 0,
                        content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, text(language, "Previous Page", "上一页")) },
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "${page.intValue + 1} / ${reference.pageCount}",
                        fontSize = CncTypeScale.m,
                    )
                    Spacer(Modifier.weight(1f))
                    IconButton(
                        onClick = {
                            page.intValue++
                            viewport.value = null
                        },
                        enabled = page.intValue + 1 < reference.pageCount,
                        content = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, text(language, "Next Page", "下一页")) },
                    )
                }
            }
            // The bar stays visible for as long as preparingEdit is true.
            if (preparingEdit.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            HorizontalDivider(color = CncColors.border)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Asks the caller for the reference before this one. The button is disabled at
                // index 0.
                TextButton(
                    onClick = { onAdjacent(-1) },
                    modifier = Modifier.weight(1f),
                    enabled = index > 0,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    content = { ReferenceViewerPreviousLabel(language)(this) },
                )
                VerticalDivider(
                    modifier = Modifier.height(24.dp),
                    color = CncColors.border,
                )
                // Fit acts on the canvas captured in the factory, so it does nothing until a
                // bitmap has produced a view.
                TextButton(
                    onClick = { canvas.value?.fit() },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    content = { ReferenceViewerFitLabel(language)(this) },
                )
                VerticalDivider(
                    modifier = Modifier.height(24.dp),
                    color = CncColors.border,
                )
                // Asks for the next reference. It is disabled on the last one: with index 2 and
                // count 3, 2 + 1 < 3 is false.
                TextButton(
                    onClick = { onAdjacent(1) },
                    modifier = Modifier.weight(1f),
                    enabled = index + 1 < count,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    content = { ReferenceViewerNextLabel(language)(this) },
                )
            }
        }
    }
}
