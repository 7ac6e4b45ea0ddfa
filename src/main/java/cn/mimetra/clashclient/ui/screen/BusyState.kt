/*
 * Busy indicator's visibility and its text, hidden and empty by default.
 */
package cn.mimetra.clashclient.ui.screen

data class BusyState(val visible: Boolean = false, val text: String = "") {
}
