/*
 * Builds the recognize button's row content: a text-fields icon, a 6 dp gap and a label that
 * counts the prepared images. The label is chosen through text from the app language.
 */
package com.torrotix.android.ocr

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text

internal class RecognizeButtonContent(
    private val language: AppLanguage,
    private val preparedImages: SnapshotStateList<Pair<Uri, Uri>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            // The icon has no content description, so screen readers rely on the label that
            // follows.
            Icon(Icons.Default.TextFields, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            // Reading preparedImages.size during composition makes the count follow additions and
            // removals. For example, two prepared pairs give "Recognize 2 image(s)".
            Text(
                text(language, "Recognize ${preparedImages.size} image(s)", "识别 ${preparedImages.size} 张图片"),
            )
        }
    }
}
