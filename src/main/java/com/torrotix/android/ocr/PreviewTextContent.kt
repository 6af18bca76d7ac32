/*
 * Shows the current preview string in a monospace Text sized by CncTypeScale.M, using the surface
 * colour, and is passed around as a plain composable lambda.
 */
package com.torrotix.android.ocr

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import com.torrotix.android.ui.CncTypeScale

internal class PreviewTextContent(
    private val previewTextState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state value during composition subscribes this lambda, so the text
        // recomposes whenever the shared preview state is reassigned.
        val previewText = previewTextState.value
        Text(
            text = previewText,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CncTypeScale.M,
            fontFamily = FontFamily.Monospace,
        )
    }
}
