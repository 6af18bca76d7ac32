/*
 * Shows the bundled font licence text on a full-screen surface, reading it off the main thread and
 * offering a retry when reading fails. FontLicenseSection keeps a retry counter that keys a
 * produceState producer; the producer publishes null while loading, then a success or failure
 * Result. LicenseContent receives that value and the counter, and renders a spinner, an error with
 * a retry button, or the scrollable text. Pressing retry increments the counter, which restarts
 * the producer; Close sets the shared fontLicenseOpen flag to false.
 */
package com.torrotix.android.references

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncTypeScale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 폰트 라이선스 텍스트를 IO 스레드에서 불러와 표시하며, retry 값이 바뀌면 다시 불러옵니다. */
@Composable
internal fun FontLicenseSection(
    context: Context,
    language: AppLanguage,
    fontLicenseOpen: MutableState<Boolean>
) {
    // Used as the produceState key: each change cancels the running producer and launches a fresh
    // load.
    val retry = remember { mutableIntStateOf(0) }
    val licAttempt by
        produceState<Result<String>?>(initialValue = null, retry.intValue) {
            // The produced state survives key changes, so it is reset to null here to bring back
            // the spinner during a retry instead of showing the old failure.
            value = null
            value =
                try {
                    // The asset read is blocking, so it runs on the IO dispatcher.
                    Result.success(withContext(Dispatchers.IO) { loadFontLicense(context) })
                } catch (e: CancellationException) {
                    // Cancellation from a key change or leaving composition is rethrown rather
                    // than stored as a failure Result.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
        }
    Surface(modifier = Modifier.fillMaxSize(), color = CncColors.surface) {
        LicenseContent(language, fontLicenseOpen, licAttempt, retry)
    }
}

/** The licences of the bundled fonts, shipped as an asset. */
internal fun loadFontLicense(context: Context): String =
    context.assets.open("font-licenses.txt").bufferedReader().use { it.readText() }

@Composable
private fun LicenseContent(
    language: AppLanguage,
    fontLicenseOpen: MutableState<Boolean>,
    attempt: Result<String>?,
    retry: MutableIntState,
) {
    Column(Modifier.fillMaxSize()) {
        CncAppHeaderBar(
            title = text(language, "Font Licenses", "字体许可"),
            actions = { TextButton(onClick = { fontLicenseOpen.value = false }) { Text(text(language, "Close", "关闭")) } },
        )
        when {
            // Null means a load is in progress, both at first and after each retry.
            attempt == null -> CircularProgressIndicator(Modifier.padding(16.dp))
            attempt.isFailure -> {
                Text(text(language, "Unable to load the licences.", "无法读取许可文本。"), Modifier.padding(16.dp))
                // Changing the key restarts the load in FontLicenseSection.
                TextButton(onClick = { retry.intValue++ }) { Text(text(language, "Retry", "重试")) }
            }
            else -> Text(attempt.getOrThrow(), Modifier.verticalScroll(rememberScrollState()).padding(16.dp), fontSize = CncTypeScale.s)
        }
    }
}
