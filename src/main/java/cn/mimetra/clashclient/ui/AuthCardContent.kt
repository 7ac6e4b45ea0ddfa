/*
 * Connects the login card to the activity. Each text edit writes a copied authState back into the
 * activity. Login, code sending, registration, reset and tab switching go to activity methods. The
 * card only gets state and callbacks, so the login data lives in the activity and this class holds
 * none of it.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.screen.AuthCard
import cn.mimetra.clashclient.ui.screen.AuthCardState

/**
 * 登录卡片：账号密码登录、邮箱验证码登录及相关回调。
 */
internal class AuthCardContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        // Read once for drawing. The callbacks below read authState.value again, so each edit
        // copies the latest state and not this value captured when the card was composed.
        val authState = activity.authState.value
        // In onCodeChange, input "12a3456 7" with codeLength 6 filters to "1234567" and then takes
        // "123456". A codeLength of zero leaves the code empty.
        AuthCard(
            state = authState,
            onEmailChange = {
                activity.authState.value = activity.authState.value.copy(email = it)
            },
            onPasswordChange = {
                activity.authState.value = activity.authState.value.copy(password = it)
            },
            onRememberChange = { activity.onRememberAccountChanged(it) },
            onAutoLoginChange = { activity.onAutoLoginChanged(it) },
            onLogin = { activity.doLogin() },
            onOpenRegister = { activity.openRegisterPage() },
            onTabChange = { activity.showAuthPane(it) },
            onCodeEmailChange = {
                activity.authState.value = activity.authState.value.copy(codeEmail = it)
            },
            onCodeChange = { raw ->
                // 验证码只接受数字，截到 codeLength 位以内。
                val digits = raw.filter { it.isDigit() }.take(activity.authState.value.codeLength)
                activity.authState.value = activity.authState.value.copy(code = digits)
            },
            onSendCode = { activity.doSendEmailCode() },
            onCodeLogin = { activity.doCodeLogin() },
            onOpenReset = { activity.openResetPage() },
            onCodeTabChange = { activity.showAuthCodePane(it) },
            modifier = Modifier.padding(horizontal = 20.dp),
        )
    }
}
