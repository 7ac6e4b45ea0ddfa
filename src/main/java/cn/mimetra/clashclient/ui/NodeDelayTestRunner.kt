/*
 * Runs a delay test over the named nodes and keeps the node card in step. Each node starts as
 * testing, and the probe's per-node callback stores each result, counts OK results and shows
 * done/total progress. The final status is either an all-timeout warning with the probe's first
 * failure, or the OK count followed by the fastest-node report and plugin delays. Cleanup always
 * clears delayJob and redraws the controls.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.core.NodeDelay
import cn.mimetra.clashclient.core.NodeDelayProbe
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.screen.HintTone
import cn.mimetra.clashclient.ui.screen.NodeCardState
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runNodeDelayTest(names: List<String>, url: String, timeout: Int, probe: NodeDelayProbe) {
    // Replaces the previous map, so nodes not in names drop off the card.
    nodeDelays = names.associateWithTo(mutableMapOf()) { NodeDelay.testing }
    renderNodeCard()
    updateDelayControls()
    LocalLog.write("测速", "开始测速：${names.size} 个节点 地址=$url 超时=${timeout}ms")
    val done = mutableSetOf<String>()
    var okCount = 0
    try {
        probe.measureAll(names, url, timeout) { name, result ->
            nodeDelays[name] = result
            // A set, so a name reported twice is counted once in the progress figure.
            done.add(name)
            if (result.state == NodeDelay.State.OK) okCount++
            renderNodeCard()
            nodeState.value = nodeState.value.copy(
                status = appText(R.string.delay_testing_format, done.size, names.size),
                tone = HintTone.Muted
            )
        }
        // Any non-OK result counts against this, so 0 of 5 OK gives the all-timeout message.
        val allTimeout = okCount == 0
        if (allTimeout) {
            LocalLog.write("测速", "测速全部超时（${names.size} 个）：${probe.getFirstFailure() ?: "无原始错误"}")
            // 全部超时时把原始错误追加到状态行
            val firstError = probe.getFirstFailure()
            val base = appText(R.string.delay_all_timeout)
            val msg = if (firstError.isNullOrBlank()) base else "$base\n$firstError"
            nodeState.value = nodeState.value.copy(status = msg, tone = HintTone.Warn)
        } else {
            LocalLog.write("测速", "测速完成：$okCount/${names.size} 个可用")
            nodeState.value = nodeState.value.copy(
                status = appText(R.string.delay_result_format, okCount, names.size),
                tone = HintTone.Muted
            )
            reportFastestNode("测速完成")
            nodeDelays = applyPluginDelays(nodeDelays)
        }
    } catch (e: CancellationException) {
        // 测速被取消时提示需要先连接
        nodeState.value = nodeState.value.copy(
            status = appText(R.string.delay_needs_connection),
            tone = HintTone.Warn
        )
        // Rethrowing keeps the coroutine cancelled, and finally still resets delayJob and the
        // controls.
        throw e
    } finally {
        delayJob = null
        renderNodeCard()
        updateDelayControls()
    }
}
