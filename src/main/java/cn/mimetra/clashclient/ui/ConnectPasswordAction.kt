/*
 * Acts on a connect-password check from a dialog: a pass saves the password per account, closes
 * the dialog and runs onPassed, while a wrong or failed check shows a message and re-enables
 * confirm for another try.
 */
package cn.mimetra.clashclient.ui

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.core.appText

internal suspend fun MainActivity.checkConnectPasswordAction(
    password: String,
    account: String,
    dialog: AlertDialog,
    onPassed: () -> Unit,
    confirm: Button
) {
    when (val result = checkConnectPassword(password)) {
        is MainActivity.ConnectPasswordCheck.Passed -> {
            if (account.isNotEmpty()) settings.saveConnectPassword(account, password)
            LocalLog.write("连接", "连接密码校验通过")
            dialog.dismiss()
            onPassed()
        }
        is MainActivity.ConnectPasswordCheck.Wrong -> {
            // 密码错误：清掉该账号已保存的密码
            if (account.isNotEmpty()) settings.clearConnectPassword(account)
            showMessage(appText(R.string.connect_password_wrong))
            confirm.isEnabled = true
        }
        is MainActivity.ConnectPasswordCheck.Failed -> {
            // Failed shows its own message rather than the fixed wrong-password text.
            showMessage(result.message)
            confirm.isEnabled = true
        }
    }
}
