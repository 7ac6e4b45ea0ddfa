/*
 * Holds every argument of one appPickerContent call so the Compose runtime can run that call again
 * with the same values. It supplies only a Composer and an Int.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Re-invokes the picker content with the captured arguments.
 */
internal class AppPickerContentRestart(
    private val apps: List<AppEntry>,
    private val selected: Set<String>,
    private val showSystem: Boolean,
    private val enabled: Boolean,
    private val onSelectionChange: (Set<String>) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onBack: () -> Unit,
    private val modifier: Modifier,
    private val onAppClick: (AppEntry) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only the composer and force change between invocations. The picker arguments and the changed
     * and changed1 values stay fixed from construction.
     */
    override fun invoke(composer: Composer?, force: Int) =
        appPickerContent(
            apps,
            selected,
            showSystem,
            enabled,
            onSelectionChange,
            onSearch,
            onBack,
            modifier,
            onAppClick,
            changed,
            changed1,
            composer,
            force,
        )
}
