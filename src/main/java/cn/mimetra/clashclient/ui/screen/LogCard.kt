/*
 * Renders the logging-area card purely from a LogCardState and hands each tap back to the caller
 * through the lambdas, keeping no state of its own. When the state is not visible nothing is
 * drawn. Otherwise a title, a summary chosen by the enabled flag, optional location and path lines
 * and the buttons are stacked in one column. Every button's enabled flag is state.enabled, so
 * while logging is off the card can only be read. A preview wraps sample content in the app theme.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * 日志区卡片。
 *
 * 显示「已记录到文件：{大小}」摘要、当前位置与日志路径，
 * 以及 [位置]、[分享]、[导出]、[清空] 等按钮。
 *
 * 摘要原样显示 [LogCardState] 提供的大小字符串，不自行做单位换算。
 */
@Composable
fun LogCard(
    state: LogCardState,
    onShare: () -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
    // 选择日志位置的入口。
    onPickFolder: () -> Unit = {},
    // 日志已开启时显示的附加操作按钮。
    onAction: () -> Unit = {},
    // 查看日志尾部。
    onView: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so a hidden card takes no layout space and none of the
    // callbacks can be triggered.
    if (!state.visible) return
    Column(
        modifier = modifier.fillMaxWidth().glassCard().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "日志",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(6.dp))
        // The enabled flag alone picks the text. For example, with enabled true and sizeText "1.2
        // MB", the size is spliced in verbatim between the prefix and the trailing sentence. With
        // enabled false, sizeText is ignored.
        val summary =
            if (state.enabled) {
                "已记录到文件：" + state.sizeText + "。发给站长能直接定位问题。"
            } else {
                "当前没有在记录日志。需要记录时请联系站长开通。"
            }
        Text(
            text = summary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // 日志也显示当前位置标签。
        if (state.sinkLabel.isNotEmpty()) {
            // An empty label skips both this gap and the text, so no stray spacing is left behind.
            Spacer(Modifier.height(4.dp))
            Text(
                text = "位置：" + state.sinkLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // 路径保留为次要说明——用户可据此用文件管理器定位。
        if (state.path.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            // Long paths are capped at three lines and cut with an ellipsis, which keeps the
            // card's height bounded.
            Text(
                text = state.path,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        // [位置] 按钮——选日志位置。
        if (state.canPickFolder) {
            // The button is shown only when the state allows choosing a folder, and even then it
            // stays disabled until logging is enabled.
            TextButton(onClick = onPickFolder, enabled = state.enabled) {
                Text("位置")
            }
        }
        if (state.enabled) {
            // The button is present only while logging is on, unlike the row below, whose buttons
            // stay visible but disabled.
            TextButton(onClick = onAction, enabled = state.enabled) {
                Text("记录诊断日志")
            }
        }
        // The file actions share one row and are always laid out, greyed out when logging is off.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onView, enabled = state.enabled) {
                Text("查看")
            }
            TextButton(onClick = onShare, enabled = state.enabled) {
                Text("分享")
            }
            TextButton(onClick = onExport, enabled = state.enabled) {
                Text("导出")
            }
            Spacer(Modifier.size(0.dp))
            TextButton(onClick = onClear, enabled = state.enabled) {
                Text("清空")
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF101014)
@Composable
private fun LogCardPreview() {
    // Sample content is drawn inside CncpTheme so the preview uses the theme's colors and
    // typography.
    CncpTheme {
        ComposableSingletonsLogCardKt.logCardSample()
    }
}
