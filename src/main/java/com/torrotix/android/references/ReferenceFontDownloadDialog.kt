/*
 * Shows a confirmation dialog that downloads the given font assets one after another, with a
 * combined progress bar and a retry path. The confirm button launches a coroutine in the
 * composition's scope that calls ReferenceFontDownloads.download for each asset in order.
 * Per-asset progress and a running total of finished assets together drive the bar. Cancel or an
 * outside tap cancels the job before dismissing, and onComplete runs only after every asset
 * finishes without an exception or cancellation.
 */
package com.torrotix.android.references

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Divides by 1,048,576 and formats with Locale.ROOT so the decimal separator is always a dot; for
 * example, 3,145,728 bytes gives "3.0 MB".
 */
fun fontSizeLabel(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

/**
 * Any file name not matched here falls back to the Regular label.
 */
internal fun fontDisplayName(asset: ReferenceFontAsset, language: AppLanguage): String = when (asset.file) {
    "LXGWWenKaiLite-Light.ttf" -> text(language, "LXGW WenKai Lite · Light", "霞鹜文楷 · 细体")
    "LXGWWenKaiLite-Medium.ttf" -> text(language, "LXGW WenKai Lite · Medium", "霞鹜文楷 · 中等体")
    "NotoSerifSC.ttf" -> text(language, "Noto Serif SC", "思源宋体")
    else -> text(language, "LXGW WenKai Lite · Regular", "霞鹜文楷 · 常规体")
}

@Composable
internal fun ReferenceFontDownloadDialog(assets: List<ReferenceFontAsset>, language: AppLanguage, onDismiss: () -> Unit, onComplete: () -> Unit) {
    // Uses the application context so the launched download holds no reference to the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var job by remember { mutableStateOf<Job?>(null) }
    // received counts bytes of the asset in progress, and completed sums the declared sizes of
    // finished assets; their sum feeds the progress bar.
    var received by remember { mutableLongStateOf(0L) }
    var completed by remember { mutableLongStateOf(0L) }
    var failed by remember { mutableStateOf(false) }
    val total = assets.sumOf(ReferenceFontAsset::bytes)
    // The progress UI shows, and the button is disabled, only while the job runs; a finished,
    // failed or cancelled job clears both.
    val active = job?.isActive == true
    // Cancels the job first so no further assets download after dismissal.
    fun cancel() { job?.cancel(); onDismiss() }
    AlertDialog(onDismissRequest = ::cancel, title = { Text(text(language, "Download Fonts", "下载字体")) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text(language, "Download ${fontSizeLabel(total)} from Mill Route. Once downloaded, these fonts work offline. Your drawing stays unchanged.", "将从 Mill Route 下载 ${fontSizeLabel(total)}，下载后可离线使用，图纸内容保持不变。"))
            assets.forEach { Text(fontDisplayName(it, language)) }
            if (active) {
                // Clamping total to at least 1 avoids dividing by zero for an empty list, and the
                // ratio is clamped because completed adds declared sizes, not the bytes actually
                // received.
                LinearProgressIndicator(progress = { ((completed + received).toFloat() / total.coerceAtLeast(1L)).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().semantics { contentDescription = text(language, "Font Download Progress", "字体下载进度") })
                Text("${fontSizeLabel(completed + received)} / ${fontSizeLabel(total)}")
            }
            if (failed) Text(text(language, "The download could not finish. Check your connection and available storage, then retry. Your drawing has not changed.", "字体未能下载完成，请检查网络和可用存储空间后重试，图纸内容未改变。"), color = MaterialTheme.colorScheme.error)
        }
    }, confirmButton = { TextButton(onClick = {
        failed = false; received = 0L; completed = 0L
        job = scope.launch {
            // Cancellation is rethrown so the coroutine ends as cancelled; any other exception
            // sets failed, which relabels the button Retry, and the next click resets both
            // counters.
            try {
                assets.forEach { asset ->
                    received = 0L
                    // The callback's second argument is ignored.
                    ReferenceFontDownloads.download(context, asset) { bytesReceived, _ -> received = bytesReceived }
                    completed += asset.bytes; received = 0L
                }
                // ensureActive throws if the dialog was cancelled after the last download, so
                // onComplete is not called then.
                ensureActive(); onComplete()
            } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
        }
    }, enabled = !active) { Text(text(language, if (failed) "Retry" else "Download", if (failed) "重试" else "下载"), color = CncColors.accent) } }, dismissButton = {
        TextButton(onClick = ::cancel) { Text(text(language, "Cancel", "取消")) }
    })
}
