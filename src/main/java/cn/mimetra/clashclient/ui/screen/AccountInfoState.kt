/*
 * Holds four account fields as strings, each defaulting to empty when omitted.
 */
package cn.mimetra.clashclient.ui.screen

data class AccountInfoState(
    val email: String = "",
    val qq: String = "",
    val usedTraffic: String = "",
    val registeredAt: String = ""
)
