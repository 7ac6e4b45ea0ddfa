/*
 * Holds the authentication card's form values; the tab labels read registerMode and codeMode to
 * choose which tab is highlighted.
 */
package cn.mimetra.clashclient.ui.screen

/**
 * Defaults leave both modes false, which highlights the password login tab.
 */
data class AuthCardState(val registerMode: Boolean = false, val email: String = "", val password: String = "", val rememberAccount: Boolean = true, val autoLogin: Boolean = false, val busy: Boolean = false, val busyText: String = "", val registerUrlHint: String = "", val notice: String = "", val codeMode: Boolean = false, val codeEmail: String = "", val code: String = "", val codeResendRemaining: Int = 0, val codeLength: Int = 6, val codeEnabled: Boolean = false, val resetAvailable: Boolean = false) {
}
