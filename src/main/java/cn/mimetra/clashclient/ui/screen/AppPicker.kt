/*
 * Shows a dialog for choosing which installed apps per-app proxying covers, and hands the chosen
 * package names back through onSave. AppPickerDialog keeps the working selection and search text,
 * filters installed apps by label or package name, and passes the icon loader down to the rows
 * through LocalAppIcons. appPickerContent draws the search field, counter, select-all and clear
 * buttons and the list inside its own restart group, reading and writing the selection only
 * through its callbacks. AppIcon and SystemTag are small row pieces.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import kotlinx.coroutines.coroutineScope

/** 图标加载器（包名 -> 图标），由 [AppPickerDialog] 提供给列表行。 */
private val LocalAppIcons = staticCompositionLocalOf<(String) -> ImageBitmap?> { NoAppIcon }

/**
 * 分应用代理的应用选择器：搜索、显示系统应用、全选、清空，保存交回选中的包名集合。
 */
@Composable
fun AppPickerDialog(
    installed: List<AppEntry>,
    selected: Set<String>,
    blacklistMode: Boolean,
    showSystem: Boolean,
    onShowSystemChanged: (Boolean) -> Unit,
    onSave: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    iconFor: (String) -> ImageBitmap?,
) {
    // Remembered once, so later changes to the selected argument do not reset it; edits reach the
    // caller only when Save passes this set to onSave.
    var selection by remember { mutableStateOf(selected) }
    var query by remember { mutableStateOf("") }
    // Matching trims the query and ignores case against label or package name, and a blank query
    // keeps every app; e.g. " chr " matches a label "Chrome".
    val apps = installed.filter { query.isBlank() || it.label.contains(query.trim(), true) || it.packageName.contains(query.trim(), true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(appText(if (blacklistMode) R.string.app_picker_title_blacklist else R.string.app_picker_title_whitelist)) },
        text = {
            Column {
                // weight(1f) lets the label take the spare width so the switch sits at the end;
                // the switch only reports through onShowSystemChanged, since showSystem is the
                // caller's state.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(appText(R.string.app_picker_show_system), modifier = Modifier.weight(1f))
                    Switch(checked = showSystem, onCheckedChange = onShowSystemChanged)
                }
                // Rows read iconFor from LocalAppIcons; outside this provider they get NoAppIcon.
                CompositionLocalProvider(LocalAppIcons provides iconFor) {
                    // Called with the current composer instead of as a composable call, with
                    // enabled true, a no-op onAppClick and zero change flags; the search callback
                    // writes the dialog's query, which narrows apps.
                    appPickerContent(apps, selection, showSystem, true, { selection = it }, { query = it }, onDismiss,
                        Modifier, {}, 0, 0, currentComposer, 0)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(selection) }, modifier = Modifier.testTag("app-picker-save")) {
                // Save only reports the selection; closing the dialog is left to the caller.
                Text(appText(R.string.app_picker_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(appText(R.string.app_picker_cancel)) } },
    )
}

/**
 * Runs a composable lambda by calling it in its two-argument form with the given composer and zero
 * flags.
 */
@Suppress("UNCHECKED_CAST")
private fun composeWith(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, 0)

/**
 * 选择器主体（搜索框、计数、全选/清空、应用列表），带自己的重组作用域：重组时 [AppPickerContentRestart] 以本次参数再调用它。
 * [apps] 里的系统应用只在 [showSystem] 时列出；返回键走 [onBack]。行点击只切换勾选，不调用 [onAppClick]。
 */
@Suppress("UNUSED_PARAMETER")
fun appPickerContent(
    apps: List<AppEntry>,
    selected: Set<String>,
    showSystem: Boolean,
    enabled: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onSearch: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    onAppClick: (AppEntry) -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    changed2: Int,
) {
    // The composer must be non-null (!! throws otherwise), and this group has to be closed by
    // endRestartGroup below.
    val c = composer!!.startRestartGroup(0x3a7f1c2)
    composeWith(c) {
        BackHandler(onBack = onBack)
        // Separate from the dialog's query: it feeds the text field and picks the empty message,
        // while filtering happens in the caller via onSearch.
        var query by remember { mutableStateOf("") }
        val iconFor = LocalAppIcons.current
        // Keyed on iconFor, so a new loader yields a new per-app function.
        val loadIcon = remember(iconFor) { { app: AppEntry -> iconFor(app.packageName) } }
        // The cache is snapshot state, so a loaded icon recomposes its row; iconMissing is a plain
        // set and changing it triggers nothing.
        val iconCache = remember { mutableStateMapOf<String, ImageBitmap>() }
        val iconMissing = remember { mutableSetOf<String>() }
        val visible = apps.filter { showSystem || !it.isSystem }
        // 行内勾选改的是这份选择，写入即交给 onSelectionChange。
        val selection = object : MutableState<Set<String>> {
            // The getter always returns the selected argument and the setter only forwards to
            // onSelectionChange, so a toggle shows up only after the caller passes a new set.
            override var value: Set<String>
                get() = selected
                set(v) = onSelectionChange(v)
            override fun component1() = value
            // Destructuring gives the current set and a setter that goes through value.
            override fun component2(): (Set<String>) -> Unit = { value = it }
        }
        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; onSearch(it) },
                enabled = enabled,
                singleLine = true,
                placeholder = { Text(appText(R.string.app_picker_search)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is the whole selection, including apps hidden by the search or the
                // system filter.
                Text(appText(R.string.app_picker_selected_format, selected.size), style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f))
                // Adds all visible package names to the selection; e.g. selected {a} with visible
                // [a, b] gives {a, b}. Clear, by contrast, also drops hidden apps.
                TextButton(onClick = { onSelectionChange(selected + visible.map { it.packageName }) }, enabled = enabled) {
                    Text(appText(R.string.app_picker_select_all))
                }
                TextButton(onClick = { onSelectionChange(emptySet()) }, enabled = enabled) { Text(appText(R.string.app_picker_clear)) }
            }
            // With nothing visible, a blank local query shows the empty message, otherwise the
            // no-match message.
            if (visible.isEmpty()) {
                Text(appText(if (query.isBlank()) R.string.app_picker_empty else R.string.app_picker_no_match),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 12.dp))
            } else {
                val row = AppPickerItemContent(visible, selection, loadIcon, iconMissing, iconCache)
                // Capping the height at 360dp keeps the dialog bounded while the list scrolls.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keys come from package names, so rows keep their identity when filtering
                    // reorders the list.
                    items(
                        count = visible.size,
                        key = AppPickerItemKey({ it.packageName }, visible),
                        contentType = AppPickerItemContentType(AppPickerNoContentType, visible),
                    ) { index -> row(this, index) }
                }
            }
        }
    }
    // endRestartGroup returns null when the group needs no restart; otherwise the scope is set to
    // call this function again with the same arguments.
    c.endRestartGroup()?.updateScope(AppPickerContentRestart(apps, selected, showSystem, enabled, onSelectionChange, onSearch,
        onBack, modifier, onAppClick, changed, changed1))
}

/** 勾选行：已选则移出，否则加入。 */
internal fun toggleAppSelection(selected: MutableState<Set<String>>, checked: Boolean, app: AppEntry) =
    AppPickerSelectToggle(selected, checked, app).invoke()

/** 在行的协程里载入一次图标（已缓存或已知缺失的跳过）。 */
internal suspend fun loadAppIcon(
    iconCache: SnapshotStateMap<String, ImageBitmap>,
    app: AppEntry,
    iconMissing: MutableSet<String>,
    loadIcon: (AppEntry) -> ImageBitmap?,
) = coroutineScope { AppIconLoader(iconCache, app, iconMissing) { loadIcon(app) }.invoke(this) }

/** 应用图标；还没载入时显示标签首字。 */
@Composable
internal fun AppIcon(bitmap: ImageBitmap?, label: String) {
    // With no bitmap yet, a circle shows the label's first character, and an empty label leaves it
    // blank.
    if (bitmap != null) {
        Image(bitmap, contentDescription = label, modifier = Modifier.padding(start = 4.dp).size(36.dp))
    } else {
        Box(
            Modifier.padding(start = 4.dp).size(36.dp).background(MaterialTheme.colorScheme.secondaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(label.take(1), color = MaterialTheme.colorScheme.onSecondaryContainer) }
    }
}

/** 「系统」小标签。 */
@Composable
internal fun SystemTag() {
    // Small tertiary-colored label with rounded corners marking a system app.
    Text(
        appText(R.string.app_picker_system_tag),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        modifier = Modifier.background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}
