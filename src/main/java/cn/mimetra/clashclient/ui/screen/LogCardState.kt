/*
 * Immutable display state for the log card; every field defaults to hidden, disabled or empty.
 */
package cn.mimetra.clashclient.ui.screen

data class LogCardState(
    val visible: Boolean = false,
    val enabled: Boolean = false,
    val path: String = "",
    val sizeText: String = "",
    val sinkLabel: String = "",
    val canPickFolder: Boolean = false,
)
