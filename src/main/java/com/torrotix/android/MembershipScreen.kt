/*
 * Runs the membership page as local Compose state over a MembershipRepository. Every server action
 * goes through one run helper, which blocks overlapping calls and turns the action's return value
 * or a caught error into the status message. It then re-reads the cached account and notifies the
 * caller through onEntitlementChanged. A refresh fires once when the page first composes. The
 * entitlement is passed in by the caller, so the plan and end date change only when the caller
 * recomposes with a new value.
 */
package com.torrotix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrotix.android.membership.MembershipApiException
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipPlan
import com.torrotix.android.membership.MembershipRepository
import com.torrotix.android.ui.CncColors
import kotlinx.coroutines.launch
import java.io.IOException
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The membership page: member id, plan and its end, refresh (which registers a new account when
 * none is stored, as on opening the page), redeem a code and deactivate. After each call the
 * caller re-reads the entitlement through onEntitlementChanged; server errors show their code.
 */
@Composable
internal fun MembershipScreen(
    repository: MembershipRepository,
    language: AppLanguage,
    entitlement: MembershipEntitlement,
    onEntitlementChanged: () -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Seeded from the repository cache so the member id can show before the first refresh returns;
    // run re-reads it after every call.
    var account by remember { mutableStateOf(repository.cachedAccount()) }
    // Kept only in memory for this page; it is set when a refresh or redeem response carries a
    // code and cleared on deactivate.
    var recoveryCode by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // While busy is true a second tap does nothing, so calls never overlap. The action's return
    // value becomes the message, and null shows none. A MembershipApiException shows its code and
    // an IOException shows a network notice. The account re-read and onEntitlementChanged run on
    // success and on these failures alike, and busy is cleared last.
    val run: (suspend () -> String?) -> Unit = { action ->
        if (!busy) {
            busy = true
            message = null
            scope.launch {
                message = try {
                    action()
                } catch (error: MembershipApiException) {
                    text(language, "Failed: ${error.code}", "失败：${error.code}")
                } catch (error: IOException) {
                    text(language, "Network unavailable. Try again later.", "网络不可用，请稍后再试。")
                }
                account = repository.cachedAccount()
                onEntitlementChanged()
                busy = false
            }
        }
    }
    val refresh = {
        run {
            // A null recoveryCode leaves any code already shown in place; returning null keeps the
            // message empty after a successful refresh.
            repository.refresh().account.recoveryCode?.let { recoveryCode = it }
            null
        }
    }
    // Keyed on Unit, so it runs once when the page enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text(language, "Membership", "会员"),
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            TextButton(onClick = onClose) { Text(text(language, "Done", "完成"), color = CncColors.Accent) }
        }
        Text(text(language, "Member ID: ", "会员编号：") + (account?.userId ?: text(language, "not registered", "未注册")))
        recoveryCode?.let {
            Text(text(language, "Recovery code (keep it safe): $it", "恢复码（请妥善保存）：$it"))
        }
        val plan = when (entitlement.plan) {
            MembershipPlan.FREE -> text(language, "Free", "免费版")
            MembershipPlan.TRIAL -> text(language, "7-day trial", "7 天体验")
            MembershipPlan.THIRTY_DAY -> text(language, "30-day membership", "30 天会员")
            MembershipPlan.LIFETIME -> text(language, "Lifetime membership", "永久会员")
        }
        Text(text(language, "Plan: $plan", "方案：$plan"), fontWeight = FontWeight.SemiBold)
        entitlement.validUntil?.let {
            // The formatter carries the device's default zone, so the date shown is the local
            // calendar day of validUntil.
            val day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault()).format(it)
            Text(text(language, "Valid until $day", "有效期至 $day"), color = CncColors.SecondaryText)
        }
        TextButton(onClick = refresh, enabled = !busy) {
            Text(text(language, "Refresh membership", "刷新会员状态"))
        }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(text(language, "Activation code", "兑换码")) }
        )
        TextButton(
            onClick = {
                run {
                    // The code is trimmed before sending. If redeem throws, the lines after it are
                    // skipped, so the typed code stays in the field for another try.
                    repository.redeem(code.trim()).account.recoveryCode?.let { recoveryCode = it }
                    code = ""
                    text(language, "Code redeemed.", "兑换成功。")
                }
            },
            enabled = !busy && code.isNotBlank()
        ) {
            Text(text(language, "Redeem", "兑换"))
        }
        message?.let { Text(it, color = CncColors.Accent) }
        // Deactivation is offered only while an account is cached.
        if (account != null) {
            TextButton(
                onClick = {
                    run {
                        repository.deactivate()
                        // Runs only if deactivate returns normally, so a failed call leaves the
                        // recovery code on screen.
                        recoveryCode = null
                        text(language, "This device is deactivated.", "已在本设备停用会员。")
                    }
                },
                enabled = !busy
            ) {
                Text(text(language, "Deactivate on this device", "在本设备停用"))
            }
        }
    }
}
