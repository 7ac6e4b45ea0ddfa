package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ProxyMode
import cn.mimetra.clashclient.ui.screen.AppPickerDialog
import cn.mimetra.clashclient.ui.screen.ModeCard

internal class ModeCardContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val base = activity.modeState.value
        // copy replaces the split mode and app count from their own holders, so the card shows
        // those values rather than whatever the base mode state carries.
        val state = base.copy(
            splitMode = activity.splitModeState.value,
            splitAppsCount = activity.splitAppsCountState.value,
        )
        val onMode = remember(activity) { { mode: ProxyMode -> activity.onModeChanged(mode) } }
        val onSplit = remember(activity) { { mode: String -> activity.onSplitModeSelected(mode) } }
        val onPicker = remember(activity) { { activity.onOpenAppPicker() } }
        ModeCard(
            state = state,
            onModeChanged = onMode,
            onSplitModeSelected = onSplit,
            onOpenAppPicker = onPicker,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // 分应用选择器。
        if (activity.splitPickerVisible.value) {
            // A null cache gives the dialog an empty app list.
            val installedApps = activity.cachedAppEntries ?: emptyList()
            // blacklistMode is true only when the split mode equals SPLIT_BLACKLIST. The
            // show-system toggle writes both activity.settings and the state holder that feeds
            // showSystem, so the setting and the dialog stay in step.
            AppPickerDialog(
                installed = installedApps,
                selected = activity.settings.splitApps,
                blacklistMode = activity.splitModeState.value == AppSettings.SPLIT_BLACKLIST,
                showSystem = activity.splitShowSystemState.value,
                onShowSystemChanged = remember(activity) { { v: Boolean -> activity.settings.splitShowSystem = v; activity.splitShowSystemState.value = v } },
                onSave = remember(activity) { { selected: Set<String> -> activity.onSplitAppsSaved(selected) } },
                onDismiss = remember(activity) { { activity.splitPickerVisible.value = false } },
                iconFor = remember(activity) { { pkg: String -> activity.loadAppIcon(pkg) } },
            )
        }
    }
}
