/*
 * Lazy list item that shows the empty state for a search with no results, with its text in the
 * captured language.
 */
package com.torrotix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LibraryEmptyItem(
    private val language: AppLanguage,
) {
    @Composable
    fun LazyItemScope.invoke() {
        EmptyState(text(language, "No matching programs", "未找到匹配的程序"), text(language, "Try a different search term", "尝试使用其他关键词搜索"))
    }
}
