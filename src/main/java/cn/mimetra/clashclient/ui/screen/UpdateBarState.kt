package cn.mimetra.clashclient.ui.screen

/** State for the top update bar. */
data class UpdateBarState(
    val visible: Boolean = false,
    val text: String = "",
    val showButton: Boolean = false,
)
