/*
 * Fills a button row with a play-display icon, an 8dp gap and the localized "replay guide" label,
 * in that order from start to end.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UserGuideReplayIcon(
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The description is null because the label next to the icon already names the action.
        androidx.compose.material3.Icon(imageVector = Icons.Default.SmartDisplay, contentDescription = null)
        // The fixed width gives a constant horizontal gap between the icon and the label.
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.width(8.dp),
        )
        androidx.compose.material3.Text(
            text =
                text(
                    language,
                    "Replay First-use Guide",
                    "重新播放新手引导",
                ),
        )
        return
    }
}
