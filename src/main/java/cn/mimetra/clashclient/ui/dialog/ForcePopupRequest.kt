/*
 * Carries a popup's title, body text and a close delay in seconds.
 */
package cn.mimetra.clashclient.ui.dialog

data class ForcePopupRequest(
    val title: String,
    val closeDelaySeconds: Int,
    val body: CharSequence
)
