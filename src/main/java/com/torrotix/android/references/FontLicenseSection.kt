package com.torrotix.android.references

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.torrotix.android.AppLanguage
import com.torrotix.android.ui.CncColors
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
    // Incrementing retry restarts the producer below, because its value is a key.
    val retry = remember { mutableIntStateOf(0) }
    val licAttempt by
        produceState<Result<String>?>(initialValue = null, retry.intValue) {
            // Null means loading, so a retry shows progress instead of the previous result.
            value = null
            value =
                try {
                    Result.success(withContext(Dispatchers.IO) { loadFontLicense(context) })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
        }
    Surface(modifier = Modifier.fillMaxSize(), color = CncColors.surface) {
        LicenseContent(language, fontLicenseOpen, licAttempt, retry)
    }
}
