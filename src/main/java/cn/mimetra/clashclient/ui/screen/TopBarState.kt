package cn.mimetra.clashclient.ui.screen

/**
 * State for the [TopBar] composable.
 *
 * @property title Title text, shown verbatim on a single line.
 * @property showLogout Controls the logout button's visibility.
 * @property showSettings Controls the settings gear icon's visibility.
 */
data class TopBarState(
    val title: String = "",
    val showLogout: Boolean = false,
    val showSettings: Boolean = false,
)
