/*
 * Draws the sign-in card from a single AuthCardState. It shows a tab row, then exactly one of
 * three panes (register redirect, verification-code login or password login), then a busy
 * indicator. The card keeps no state of its own. Every edit, toggle and click goes out through a
 * callback, and fields and checkboxes change only when the caller passes back an updated state.
 * The busy flag disables the main button of each pane, and the send-code button as well. BusyRow
 * is public so other screens can reuse the same spinner line.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/** Login, verification-code login and register redirect card. */
@Composable
fun AuthCard(
    state: AuthCardState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRememberChange: (Boolean) -> Unit,
    onAutoLoginChange: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onOpenRegister: () -> Unit,
    onTabChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onCodeEmailChange: (String) -> Unit = {},
    onCodeChange: (String) -> Unit = {},
    onSendCode: () -> Unit = {},
    onCodeLogin: () -> Unit = {},
    onOpenReset: () -> Unit = {},
    onCodeTabChange: (Boolean) -> Unit = {}
) {
    // The container colour is read from LocalGlassColors each time this composes, so the card
    // follows whichever glass palette is provided above it. The glassCard modifier comes before
    // fillMaxWidth in the chain.
    Card(
        modifier = modifier.glassCard(CncpShapes.medium).fillMaxWidth(),
        shape = CncpShapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalGlassColors.current.card),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.padding(20.dp)) {
            // An empty notice removes the line and its bottom padding entirely, rather than
            // leaving a blank gap above the tabs.
            if (state.notice.isNotEmpty()) {
                Text(
                    state.notice,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                )
            }

            // The tabs only report clicks and never switch panes themselves. Login sends
            // onTabChange(false) and Register sends onTabChange(true). Login is highlighted only
            // when both registerMode and codeMode are false, so the caller must also clear
            // codeMode on onTabChange(false), or the code pane stays on screen.
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onTabChange(false) }) {
                    Text(
                        appText(R.string.action_login),
                        color = if (!state.registerMode && !state.codeMode) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
                // The code-login tab is composed only when codeEnabled is true. It reports through
                // its own onCodeTabChange callback instead of onTabChange.
                if (state.codeEnabled) {
                    TextButton(onClick = { onCodeTabChange(true) }) {
                        Text(
                            appText(R.string.tab_code_login),
                            color = if (state.codeMode) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        )
                    }
                }
                TextButton(onClick = { onTabChange(true) }) {
                    Text(
                        appText(R.string.action_register),
                        color = if (state.registerMode) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }

            when {
                // The order of the when branches sets priority: registerMode is tested before
                // codeMode. For example, with registerMode = true and codeMode = true the register
                // pane is shown, even though both of those tabs are highlighted.
                state.registerMode -> RegisterPane(state, onOpenRegister)
                state.codeMode -> CodeLoginPane(
                    state, onCodeEmailChange, onCodeChange,
                    onSendCode, onCodeLogin, onOpenReset
                )
                else -> LoginPane(state, onEmailChange, onPasswordChange, onRememberChange, onAutoLoginChange, onLogin)
            }

            // The indicator needs both busy and a non-empty busyText. With busy = true and
            // busyText = "", no spinner appears, but the pane buttons still stay disabled.
            BusyRow(BusyState(state.busy, state.busyText))
        }
    }
}

/**
 * Verification-code pane: an email field, a code field with a send button beside it, a hint, the
 * login button and an optional reset link. codeEmail is a state field of its own, separate from
 * the password pane's email, so the two panes keep their own text.
 */
@Composable
private fun CodeLoginPane(
    state: AuthCardState,
    onCodeEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onCodeLogin: () -> Unit,
    onOpenReset: () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = state.codeEmail,
            onValueChange = onCodeEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appText(R.string.field_email)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )
        // The code field takes weight(1f), so it fills whatever width the send button leaves in
        // the row.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = state.code,
                onValueChange = onCodeChange,
                modifier = Modifier.weight(1f),
                label = { Text(appText(R.string.field_code)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                ),
                singleLine = true
            )
            // The send button is enabled only when not busy and codeResendRemaining <= 0. For
            // example, with codeResendRemaining = 30 it is disabled and shows the wait text
            // formatted with 30. At 0 or below it is enabled and shows the plain send label. This
            // code only reads the countdown, so the caller has to decrease it.
            TextButton(
                onClick = onSendCode,
                enabled = !state.busy && state.codeResendRemaining <= 0,
                modifier = Modifier.padding(start = 8.dp)
            ) {
                Text(
                    style = MaterialTheme.typography.labelMedium,
                    text = if (state.codeResendRemaining > 0) {
                        appText(R.string.action_code_resend_wait, state.codeResendRemaining)
                    } else {
                        appText(R.string.action_send_code)
                    }
                )
            }
        }
        Text(
            appText(R.string.code_login_hint),
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Code login is gated on busy alone. Empty email or code fields do not disable it, so any
        // input checks belong to the caller.
        Button(
            onClick = onCodeLogin,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { Text(appText(R.string.action_code_login)) }
        // The reset link appears only when resetAvailable is true. It calls onOpenReset without
        // passing along the entered email.
        if (state.resetAvailable) {
            TextButton(onClick = onOpenReset, modifier = Modifier.padding(top = 4.dp)) {
                Text(appText(R.string.action_reset_password))
            }
        }
    }
}

/**
 * Password pane: email and password fields, the remember-account and auto-login checkboxes, and
 * the login button, all fed from state and reported through the matching callbacks.
 */
@Composable
private fun LoginPane(
    state: AuthCardState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRememberChange: (Boolean) -> Unit,
    onAutoLoginChange: (Boolean) -> Unit,
    onLogin: () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appText(R.string.field_email)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )
        // PasswordVisualTransformation masks the text only on screen. state.password and the
        // values sent to onPasswordChange are the plain characters.
        OutlinedTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text(appText(R.string.field_password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true
        )
        CheckRow(appText(R.string.option_remember_account), state.rememberAccount, onRememberChange)
        CheckRow(appText(R.string.option_auto_login), state.autoLogin, onAutoLoginChange)
        // As in the code pane, login is disabled only while busy, whatever the fields contain.
        Button(
            onClick = onLogin,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { Text(appText(R.string.action_login)) }
    }
}

/**
 * Register pane: there is no form, only two explanatory lines and a button that hands control to
 * onOpenRegister. Registration itself happens wherever the caller sends it.
 */
@Composable
private fun RegisterPane(state: AuthCardState, onOpenRegister: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            appText(R.string.register_redirect_note),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            appText(R.string.register_requires),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Button(
            onClick = onOpenRegister,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
        ) { Text(appText(R.string.action_open_register)) }
        // The hint is shown only when non-empty. It is cut to two lines with an ellipsis so a long
        // address cannot stretch the card.
        if (state.registerUrlHint.isNotEmpty()) {
            Text(
                state.registerUrlHint,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The whole row is clickable and sends the negated current value. For example, checked = false
 * sends true. The caller must store that value for the box to change.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox reports its own toggle through the same onChange. Clicks on the box and on
        // the row therefore both send the new value.
        Checkbox(checked, onChange)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** Shared busy indicator. */
@Composable
fun BusyRow(state: BusyState, modifier: Modifier = Modifier) {
    // Returns before composing anything when not visible or when the text is empty. For example,
    // BusyState(true, "") renders nothing and takes no space.
    if (!state.visible || state.text.isEmpty()) return
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
        Text(state.text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Both card previews pass seven positional lambdas. These fill the required callbacks from
 * onEmailChange through onTabChange in order, while modifier and the code and reset callbacks keep
 * their defaults. This preview has neither mode flag set, so it shows the password pane.
 */
@Preview(name = "AuthCard light", showBackground = true, widthDp = 360)
@Composable
private fun AuthCardLoginPreview() {
    CncpTheme {
        AuthCard(
            state = AuthCardState(email = "user@example.com", rememberAccount = true),
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}

/**
 * registerMode = true selects the register pane, and the non-empty hint makes its extra line
 * visible.
 */
@Preview(name = "AuthCard register redirect", showBackground = true, widthDp = 360)
@Composable
private fun AuthCardRegisterPreview() {
    CncpTheme {
        AuthCard(
            state = AuthCardState(
                registerMode = true,
                registerUrlHint = "https://board.example/#/register"
            ),
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}

@Preview(name = "Busy row", showBackground = true, widthDp = 360)
@Composable
private fun BusyRowPreview() {
    // Passes a visible state with non-empty text, which is the only combination that draws the
    // row.
    CncpTheme { BusyRow(BusyState(true, "Signing in...")) }
}
