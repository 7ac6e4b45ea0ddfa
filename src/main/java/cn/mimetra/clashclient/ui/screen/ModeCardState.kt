/*
 * Immutable state for the proxy mode card, defaulting to rule mode, enabled, no hint, split mode
 * SPLIT_OFF and zero split apps.
 */
package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ProxyMode

data class ModeCardState(
    val current: ProxyMode = ProxyMode.Rule,
    val enabled: Boolean = true,
    val hint: String = "",
    val splitMode: String = AppSettings.SPLIT_OFF,
    val splitAppsCount: Int = 0,
)
