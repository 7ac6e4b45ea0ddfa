package cn.mimetra.clashclient.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Removes the app from the selection if checked, else adds it.
 */
internal class AppPickerSelectToggle(
    private val selected: MutableState<Set<String>>,
    private val checked: Boolean,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned, not mutated in place; checked means currently selected.
        selected.value =
            if (checked) {
                selected.value - app.packageName
            } else {
                selected.value + app.packageName
            }
    }
}
