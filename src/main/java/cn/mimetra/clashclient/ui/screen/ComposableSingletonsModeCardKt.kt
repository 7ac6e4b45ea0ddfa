/*
 * Stores four composable lambdas that each draw ModeCard with a fixed ModeCardState, a no-op mode
 * callback and 16 dp padding. They cover rule mode, global mode, a state whose second positional
 * argument is false, and whitelist split with three apps.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ProxyMode

internal object ComposableSingletonsModeCardKt {
    /**
     * The callback ignores the chosen mode, so picking a mode in these samples changes nothing.
     */
    internal val ruleModeSample: @Composable () -> Unit = {
        ModeCard(ModeCardState(ProxyMode.Rule, hint = "规则模式：按服务端下发的规则自动分流（国内直连）。"), { it -> }, modifier = Modifier.padding(16.dp))
    }
    internal val globalModeSample: @Composable () -> Unit = {
        ModeCard(ModeCardState(ProxyMode.Global, hint = "全局模式：所有流量（含国内网站）都走代理，速度可能变慢。"), { it -> }, modifier = Modifier.padding(16.dp))
    }
    internal val modeLockedSample: @Composable () -> Unit = {
        ModeCard(ModeCardState(ProxyMode.Rule, false, "本站未开启模式选择。"), { it -> }, modifier = Modifier.padding(16.dp))
    }
    /**
     * Only named fields are set, so every other ModeCardState field keeps its default.
     */
    internal val whitelistSplitSample: @Composable () -> Unit = {
        ModeCard(ModeCardState(ProxyMode.Rule, splitMode = AppSettings.SPLIT_WHITELIST, splitAppsCount = 3), { it -> }, modifier = Modifier.padding(16.dp))
    }
}
