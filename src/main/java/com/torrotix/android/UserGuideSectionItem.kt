/*
 * Draws the guide section at a given lazy-list index as a GuideSectionCard in the given language.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class UserGuideSectionItem(
    private val items: List<Any?>,
    private val languageInlined: AppLanguage,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item is not a GuideSectionContent.
        val section = items[index] as GuideSectionContent
        GuideSectionCard(
            languageInlined,
            section,
        )
    }
}
