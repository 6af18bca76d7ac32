/*
 * Renders a full-width outlined button that calls onReplayGuide when tapped. Its icon and label
 * come from UserGuideReplayIcon.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncRadius

internal class UserGuideReplayButton(
    private val onReplayGuide: () -> Unit,
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        androidx.compose.material3.OutlinedButton(
            onClick = onReplayGuide,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(CncRadius.control),
        ) {
            // this is the button content's RowScope, so the icon and label are laid out side by
            // side.
            UserGuideReplayIcon(language).invoke(this)
        }
        return
    }
}
