package com.torrotix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncDoneHeaderAction
import com.torrotix.android.ui.CncTypeScale

/** The developer's WeChat QR code with a line on how to use it. Callers name its close action onHomeClick or onDismiss. */
@Composable
internal fun DeveloperContactScreen(language: AppLanguage, onHomeClick: () -> Unit = {}, onDismiss: () -> Unit = onHomeClick) {
    Column(Modifier.fillMaxSize().background(CncColors.surface), horizontalAlignment = Alignment.CenterHorizontally) {
        CncAppHeaderBar(
            title = text(language, "Contact Developer", "联系开发者"),
            actions = { CncDoneHeaderAction(language, onDismiss) },
        )
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.developer_wechat_qr),
                contentDescription = text(language, "Developer WeChat QR code", "开发者微信二维码"),
                modifier = Modifier.size(240.dp),
            )
            Text(
                text(language, "Scan the QR code with WeChat to contact the developer.", "使用微信扫描二维码联系开发者。"),
                color = CncColors.secondaryText,
                fontSize = CncTypeScale.m,
                textAlign = TextAlign.Center,
            )
        }
    }
}
