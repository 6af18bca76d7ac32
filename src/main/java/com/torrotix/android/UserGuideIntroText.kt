/*
 * Shows the user guide's introductory sentence as one Text in a lazy list item. The sentence is in
 * the chosen language, shown in the secondary text color with space above it.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncColors

internal class UserGuideIntroText(
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // text receives the language together with an English and a Chinese wording, in that
        // order.
        val intro: String =
            text(
                language,
                "Learn the complete CNC Path workflow and replay the interactive first-use guide at any time.",
                "了解 CNC Path 的完整工作流，并可随时重新播放首次使用引导。",
            )
        // The 14dp top padding separates the sentence from the item above it. The scope parameter
        // is not used.
        androidx.compose.material3.Text(text = intro, modifier = Modifier.padding(top = 14.dp), color = CncColors.secondaryText)
        return
    }
}
