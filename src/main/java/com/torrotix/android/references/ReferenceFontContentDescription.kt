/*
 * Sets the accessibility description of a font action, naming the asset with a localized use or
 * download verb.
 */
package com.torrotix.android.references

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.torrotix.android.AppLanguage
import com.torrotix.android.text

/** 字体下载或使用动作对辅助技术的名称。 */
internal class ReferenceFontContentDescription(
    private val available: Boolean,
    private val language: AppLanguage,
    private val asset: ReferenceFontAsset
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // This mirrors the button label's available check, so the spoken and shown actions agree.
        semantics.contentDescription = if (available) {
            language.text("Use ${asset.name}", "使用${asset.name}")
        } else {
            language.text("Download ${asset.name}", "下载${asset.name}")
        }
    }
}
