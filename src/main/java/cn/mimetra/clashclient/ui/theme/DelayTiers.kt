/*
 * tierOf maps a delay result to a tier; tierColor maps that tier to a colour from the given or
 * default palette.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.ui.graphics.Color
import cn.mimetra.clashclient.core.NodeDelay

fun tierOf(delay: NodeDelay): DelayTier = when (delay.state) {
    // Bounds are inclusive: 250 ms is Good, 251 ms Fair, 600 ms Fair, 601 ms Bad.
    NodeDelay.State.OK -> when {
        delay.ms <= DelayThresholds.GOOD_MS -> DelayTier.Good
        delay.ms <= DelayThresholds.FAIR_MS -> DelayTier.Fair
        else -> DelayTier.Bad
    }
    // Failures share the Bad colour with slow replies, while a running test shows the accent
    // colour.
    NodeDelay.State.FAILED -> DelayTier.Bad
    NodeDelay.State.TESTING -> DelayTier.Accent
    NodeDelay.State.UNKNOWN -> DelayTier.Muted
}

/**
 * 把语义 [DelayTier] 映射成 UI 色。默认参数取 [CncpColors] 的暗色值。
 */
fun tierColor(
    tier: DelayTier,
    status: StatusColors = StatusColors(CncpColors.delayGood, CncpColors.delayFair, CncpColors.delayBad),
    accent: Color = CncpColors.accent,
    muted: Color = CncpColors.textSecondary,
): Color = when (tier) {
    DelayTier.Good -> status.good
    DelayTier.Fair -> status.warn
    DelayTier.Bad -> status.bad
    DelayTier.Accent -> accent
    DelayTier.Muted -> muted
}
