package cn.mimetra.clashclient.ui.screen

/** Plan card display state. */
data class PlanCardState(
    val headline: String = "",
    val status: String = "",
    val refreshEnabled: Boolean = true,
)
