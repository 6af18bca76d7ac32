/*
 * Shows the paywall prompt for a Pro feature: the feature picks a display name,
 * paidVerificationDue picks which of two messages embeds that name, and the three actions hand
 * control back through the caller's onViewMembership, onContact and onClose callbacks.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import com.torrotix.android.membership.MembershipProtectedFeature
import com.torrotix.android.ui.CncColors

/**
 * The paywall: a free user (or a paid one whose online verification is due) reached a Pro
 * feature. Contact leads to the developer, View Membership to the membership page.
 */
@Composable
internal fun MembershipRequiredDialog(
    language: AppLanguage,
    feature: MembershipProtectedFeature,
    paidVerificationDue: Boolean,
    onContact: () -> Unit,
    onViewMembership: () -> Unit,
    onClose: () -> Unit
) {
    // The when is used as an expression over an enum, so adding a MembershipProtectedFeature
    // constant will not compile until it gets a name here.
    val name = when (feature) {
        MembershipProtectedFeature.OCR -> text(language, "Program scanning", "程序扫描")
        MembershipProtectedFeature.TRANSFER -> text(language, "Import and transfer", "导入与传输")
        MembershipProtectedFeature.SYNTAX_CHECK -> text(language, "Syntax check", "语法检查")
        MembershipProtectedFeature.ADVANCED_SIMULATION -> text(language, "Advanced simulation", "高级仿真")
        MembershipProtectedFeature.REFERENCES -> text(language, "Reference images", "参考图片")
    }
    // View Membership is drawn in the accent color and flagged true; a tap outside or back calls
    // onClose, the same as the Close button.
    IosActionPromptDialog(
        title = text(language, "Pro Feature", "会员功能"),
        message = if (paidVerificationDue) {
            text(language, "Connect to the internet and refresh your membership to keep using $name.", "请联网刷新会员状态后继续使用$name。")
        } else {
            text(language, "$name is available with a Pro membership.", "$name 需要开通会员后使用。")
        },
        actions = listOf(
            IosPromptAction(text(language, "View Membership", "查看会员"), CncColors.accent, true, onClick = onViewMembership),
            IosPromptAction(text(language, "Contact Developer", "联系开发者"), onClick = onContact),
            IosPromptAction(text(language, "Close", "关闭"), onClick = onClose)
        ),
        onDismiss = onClose
    )
}
