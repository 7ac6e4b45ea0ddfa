/*
 * Builds the plugins page from three inputs: PluginsScreenState (plugin list, loading and install
 * flags, source form), the engine snapshot (engine state, per-plugin runtimes keyed by plugin id,
 * logs) and the set of granted system permission wire names. The page is a header, an engine line,
 * the source card and one PluginCard per installed plugin. PluginControls is added only for
 * plugins with a manifest. Every change goes out through callbacks and nothing is written back
 * here. The only local state is inside ActionRow: prompt text, toggle position and a pending
 * confirmation.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.core.plugin.InstalledPlugin
import cn.mimetra.clashclient.core.plugin.PluginAccessLevel
import cn.mimetra.clashclient.core.plugin.PluginAction
import cn.mimetra.clashclient.core.plugin.PluginActionKind
import cn.mimetra.clashclient.core.plugin.PluginCapabilities
import cn.mimetra.clashclient.core.plugin.PluginGrant
import cn.mimetra.clashclient.core.plugin.PluginManifest
import cn.mimetra.clashclient.core.plugin.PluginPermission
import cn.mimetra.clashclient.core.plugin.PluginSourceEntry
import cn.mimetra.clashclient.core.plugin.PluginSystemPermission
import cn.mimetra.clashclient.core.plugin.PluginSystemPermissionStatus
import cn.mimetra.clashclient.core.plugin.engine.PluginEngine
import cn.mimetra.clashclient.core.plugin.engine.PluginRuntime
import cn.mimetra.clashclient.core.plugin.engine.PluginRuntimeState
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * 插件页：从文件安装、插件源（索引与安装）、已安装插件（运行状态取自引擎快照 [engine]）及其开关、权限与功能按钮。
 * [systemGranted] 是已获系统授权的 [PluginSystemPermission.wireName]；[notice] 是最近一次安装或功能的结果。
 */
@Composable
internal fun PluginsScreen(
    state: PluginsScreenState,
    engine: PluginEngine.EngineSnapshot,
    systemGranted: Set<String>,
    notice: String,
    onInstallFile: () -> Unit,
    onSourceUrl: (String) -> Unit,
    onLoadSource: () -> Unit,
    onInstallEntry: (PluginSourceEntry) -> Unit,
    onRemove: (InstalledPlugin) -> Unit,
    onEnable: (InstalledPlugin, Boolean) -> Unit,
    onFeature: (InstalledPlugin, String, Boolean) -> Unit,
    onHook: (InstalledPlugin, String, Boolean) -> Unit,
    onGrant: (InstalledPlugin, PluginGrant) -> Unit,
    onSystemPermission: (PluginSystemPermission) -> Unit,
    onAction: (InstalledPlugin, PluginAction, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children are spaced 10 dp apart, and the horizontal padding lines the cards up with the page
    // edges.
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight 1f pushes the spinner and the install button to the end of the title row.
            Text("插件", Modifier.weight(1f), MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
            // The spinner shows only while a file install runs, and the install button is disabled
            // for that time, so a second file install cannot start from this button.
            if (state.installing) CircularProgressIndicator(Modifier.size(18.dp))
            TextButton(onClick = onInstallFile, enabled = !state.installing) { Text("从文件安装") }
        }
        // The engine detail is appended in full-width brackets only when it is not blank. For
        // example, state Ready with detail "x" reads "引擎：已就绪（x）"; with a blank detail it reads
        // "引擎：已就绪".
        Hint("引擎：${engineText(engine.state)}" + engine.detail.let { if (it.isBlank()) "" else "（$it）" })
        // The notice is shown only when it is not blank.
        if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        SourceCard(state.source, onSourceUrl, onLoadSource, onInstallEntry)
        // Branch order matters: while loading is true the spinner shows even if the list is empty,
        // so the empty hint appears only after loading ends.
        when {
            state.loading -> CircularProgressIndicator(Modifier.size(18.dp))
            // Each plugin's runtime is looked up by plugin.id. A plugin the engine does not track
            // gets null, which PluginCard shows as not started.
            state.plugins.isEmpty() -> Hint("还没有安装插件")
            else -> state.plugins.forEach { plugin ->
                PluginCard(plugin, engine.plugins[plugin.id], systemGranted, onRemove, onEnable, onFeature, onHook, onGrant, onSystemPermission, onAction)
            }
        }
        // Only the last five engine log lines are shown; takeLast returns fewer when there are
        // fewer.
        engine.logs.takeLast(5).forEach { Hint(it) }
        // A 16 dp spacer keeps the last line clear of the page bottom.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows the plugin index form and its entries. The URL field reads source.url, so typed text
 * appears only after the caller updates state from onSourceUrl.
 */
@Composable
private fun SourceCard(
    source: PluginSourceUiState,
    onSourceUrl: (String) -> Unit,
    onLoad: () -> Unit,
    onInstall: (PluginSourceEntry) -> Unit,
) {
    Column(Modifier.fillMaxWidth().glassCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("插件源", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(source.url, onSourceUrl, Modifier.fillMaxWidth(), singleLine = true, label = { Text("索引地址") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Loading is disabled while a load is running, and the spinner sits beside the button
            // for that time.
            OutlinedButton(onClick = onLoad, enabled = !source.loading) { Text("读取索引") }
            if (source.loading) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(18.dp))
        }
        // The error line appears only when source.error is non-null.
        source.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The skipped count is shown only when it is above zero.
        if (source.skipped > 0) Hint("有 ${source.skipped} 条缺少必需字段，已跳过")
        source.entries.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${entry.name} ${entry.version}", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                    // Blank author and description are dropped and the rest are joined with " · ".
                    // For example, author "A" with a blank description shows "A"; if both are
                    // blank, no hint line is drawn.
                    listOf(entry.author, entry.description).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
                        ?.let { Hint(it.joinToString(" · ")) }
                    // Entries that are not installable still show, but with an explanation and a
                    // disabled install button.
                    if (!entry.installable) Hint("没有校验信息，不能安装")
                }
                // The entry being installed shows a spinner in place of its button. All other
                // install buttons stay disabled while installingId is non-null, so only one source
                // install runs at a time from this card.
                if (source.installingId == entry.id) CircularProgressIndicator(Modifier.size(18.dp))
                else TextButton(onClick = { onInstall(entry) }, enabled = entry.installable && source.installingId == null) { Text("安装") }
            }
        }
    }
}

/**
 * Draws one installed plugin. Without a manifest it shows only dirName, any error and the remove
 * button, with no enable switch and no controls.
 */
@Composable
private fun PluginCard(
    plugin: InstalledPlugin,
    runtime: PluginRuntime?,
    systemGranted: Set<String>,
    onRemove: (InstalledPlugin) -> Unit,
    onEnable: (InstalledPlugin, Boolean) -> Unit,
    onFeature: (InstalledPlugin, String, Boolean) -> Unit,
    onHook: (InstalledPlugin, String, Boolean) -> Unit,
    onGrant: (InstalledPlugin, PluginGrant) -> Unit,
    onSystemPermission: (PluginSystemPermission) -> Unit,
    onAction: (InstalledPlugin, PluginAction, String) -> Unit,
) {
    val manifest = plugin.manifest
    Column(Modifier.fillMaxWidth().glassCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (manifest == null) plugin.dirName else "${manifest.name} ${manifest.version}",
                Modifier.weight(1f), MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium,
            )
            // The switch reads plugin.enabled and reports the new value through onEnable without
            // changing anything itself.
            if (manifest != null) Switch(plugin.enabled, { onEnable(plugin, it) })
        }
        plugin.error?.let { Warn(it) }
        if (manifest != null) {
            if (manifest.author.isNotBlank()) Hint("作者：${manifest.author}")
            if (manifest.description.isNotBlank()) Hint(manifest.description)
            // The incompatibility warning names manifest.minHostVersion as the lowest host version
            // the plugin needs.
            if (!plugin.compatible) Warn("与当前客户端不兼容（需要 ${manifest.minHostVersion} 以上）")
            // Runtime status is shown only for enabled plugins; a runtime's lastLog is appended
            // after " · " when present.
            if (plugin.enabled) Hint("运行：${runtimeText(runtime?.state)}" + (runtime?.lastLog?.let { " · $it" } ?: ""))
            runtime?.lastError?.let { Warn(it) }
            PluginControls(plugin, manifest, systemGranted, onFeature, onHook, onGrant, onSystemPermission, onAction)
        }
        // Remove is offered whether or not a manifest exists.
        TextButton(onClick = { onRemove(plugin) }) { Text("移除") }
    }
}

/** 有清单的插件：能力与钩子开关、访问等级与授权、系统权限、功能入口。 */
@Composable
private fun PluginControls(
    plugin: InstalledPlugin,
    manifest: PluginManifest,
    systemGranted: Set<String>,
    onFeature: (InstalledPlugin, String, Boolean) -> Unit,
    onHook: (InstalledPlugin, String, Boolean) -> Unit,
    onGrant: (InstalledPlugin, PluginGrant) -> Unit,
    onSystemPermission: (PluginSystemPermission) -> Unit,
    onAction: (InstalledPlugin, PluginAction, String) -> Unit,
) {
    // There is one switch per declared capability, checked from the plugin's feature settings.
    val features = plugin.features
    manifest.capabilities.forEach { cap ->
        SwitchRow(PluginCapabilities.label(cap), features.isFeatureEnabled(cap)) { onFeature(plugin, cap, it) }
    }
    // Hook switches can be changed only while the HOOKS capability is enabled; each one is checked
    // by isHookEnabled with the manifest.
    manifest.hooks.forEach { hook ->
        SwitchRow("钩子 $hook", features.isHookEnabled(hook, manifest), features.isFeatureEnabled(PluginCapabilities.HOOKS)) { onHook(plugin, hook, it) }
    }
    // Duplicate declared permissions collapse in this set, which is passed to every grant update.
    // The whole grant section is skipped when the manifest declares none.
    val declared = manifest.permissions.toSet()
    if (declared.isNotEmpty()) {
        val grant = plugin.grant
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per access level, and the chip matching grant.level shows as
            // selected. A tap builds a new grant with withLevel and sends it through onGrant; the
            // grant is not stored here.
            PluginAccessLevel.entries.forEach { level ->
                FilterChip(grant.level == level, { onGrant(plugin, grant.withLevel(level, declared)) }, { Text(level.label) })
            }
        }
        // The sandbox switch appears only when grant.sandboxEditable is true.
        if (grant.sandboxEditable) SwitchRow("沙盒", grant.sandboxOn) { onGrant(plugin, grant.withSandbox(it, declared)) }
        // Wire names that fromWire maps to null get no switch. The switches follow the manifest's
        // order, can repeat for duplicates, and are locked unless grant.permissionsEditable is
        // true.
        manifest.permissions.mapNotNull { PluginPermission.fromWire(it) }.forEach { p ->
            SwitchRow(p.label, grant.allows(p), grant.permissionsEditable) { onGrant(plugin, grant.withPermission(p, it, declared)) }
        }
    }
    // Statuses come from matching the manifest's system permissions against systemGranted. Only
    // Missing offers a request button; Granted and Unavailable are plain labels.
    PluginSystemPermission.states(manifest.systemPermissions, granted = systemGranted).forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("系统权限：${s.label}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            when (s.status) {
                PluginSystemPermissionStatus.Missing -> TextButton(onClick = { onSystemPermission(s.permission) }) { Text("申请") }
                PluginSystemPermissionStatus.Granted -> Hint("已允许")
                PluginSystemPermissionStatus.Unavailable -> Hint("不可用")
            }
        }
    }
    // Each manifest action gets its own ActionRow, and its result is tagged with this plugin and
    // action.
    manifest.actions.forEach { action -> ActionRow(action) { onAction(plugin, action, it) } }
}

/** 一个功能入口：命令是按钮，输入类带输入框，开关类是开关（输入为 true/false）；需要时先确认。 */
@Composable
private fun ActionRow(action: PluginAction, onRun: (String) -> Unit) {
    // These remembered values belong to this row's place in composition; input is not cleared
    // after a run.
    var input by remember { mutableStateOf("") }
    var checked by remember { mutableStateOf(false) }
    // pending holds a value waiting for confirmation; when it is null, no dialog is shown.
    var pending by remember { mutableStateOf<String?>(null) }
    // A confirmation is needed when the confirm flag is set or confirmText is not blank; otherwise
    // the value goes to onRun at once.
    val run = { value: String -> if (action.confirm || action.confirmText.isNotBlank()) pending = value else onRun(value) }
    when (action.kind) {
        // A command sends an empty string as its input.
        PluginActionKind.Command -> Button(onClick = { run("") }) { Text(action.title) }
        // A prompt sends whatever the field holds when its button is pressed, including an empty
        // string.
        PluginActionKind.Prompt -> Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text(action.placeholder) })
            Button(onClick = { run(input) }, Modifier.padding(start = 8.dp)) { Text(action.title) }
        }
        // The local switch updates first and then sends "true" or "false" as the input.
        PluginActionKind.Toggle -> SwitchRow(action.title, checked) { checked = it; run(it.toString()) }
    }
    // Confirming clears pending and then runs the captured value. Cancelling or tapping outside
    // only clears it, so nothing runs.
    pending?.let { value ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = { pending = null; onRun(value) }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("取消") } },
            text = { Text(action.confirmMessage()) },
        )
    }
}

/**
 * Switches are enabled by default; callers pass false to lock one while keeping its checked state
 * visible.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        Switch(checked, onChange, enabled = enabled)
    }
}

/**
 * Secondary text in the muted onSurfaceVariant colour.
 */
@Composable
private fun Hint(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

/**
 * Warning text in the theme's error colour.
 */
@Composable
private fun Warn(text: String) =
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

/**
 * The when is exhaustive over EngineState, so a new state must be given a label here.
 */
private fun engineText(state: PluginEngine.EngineState): String = when (state) {
    PluginEngine.EngineState.Stopped -> "未启动"
    PluginEngine.EngineState.Starting -> "启动中"
    PluginEngine.EngineState.Ready -> "已就绪"
    PluginEngine.EngineState.Unavailable -> "不可用"
}

/**
 * A null runtime and Stopped share the "未启动" label, so an untracked plugin reads the same as a
 * stopped one.
 */
private fun runtimeText(state: PluginRuntimeState?): String = when (state) {
    null, PluginRuntimeState.Stopped -> "未启动"
    PluginRuntimeState.Starting -> "正在启动"
    PluginRuntimeState.Ready -> "运行中"
    PluginRuntimeState.Failed -> "启动失败"
    PluginRuntimeState.Closed -> "已停止"
}
