/*
 * Shows an update notice as a rounded, glass-styled row driven by an UpdateBarState: visibility
 * gates the whole bar, the text fills the spare width in the warning color, and a download button
 * appears only when the state asks for one. Clicks go to the caller through onDownload.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.LocalStatusColors
import cn.mimetra.clashclient.ui.theme.glassCard

/** 顶部更新提示条。 */
@Composable
fun UpdateBar(
    state: UpdateBarState,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any layout means a hidden bar takes no space, not even its padding.
    if (!state.visible) return
    // The same shape goes to glassCard and background so the fill and the glass effect share
    // corners.
    val cardShape = RoundedCornerShape(10.dp)
    Row(
        modifier = modifier.fillMaxWidth()
            .glassCard(cardShape)
            .background(LocalGlassColors.current.card, cardShape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all width left by the optional button, keeping that button
        // at the right edge.
        Text(
            text = state.text,
            modifier = Modifier.weight(1f),
            color = LocalStatusColors.current.warn,
            style = MaterialTheme.typography.bodySmall,
        )
        if (state.showButton) {
            TextButton(onClick = onDownload) { Text("下载") }
        }
    }
}

/**
 * Previews wrap the bar in CncpTheme because it reads LocalGlassColors and LocalStatusColors.
 */
@Preview(showBackground = true, name = "update bar — with button")
@Composable
private fun UpdateBarPreview() {
    CncpTheme { UpdateBar(UpdateBarState(text = "发现新版本 v0.9.0，点击前往下载", showButton = true), onDownload = {}) }
}

@Preview(showBackground = true, name = "update bar — no button (desktop/hidden)")
@Composable
private fun UpdateBarNoButtonPreview() {
    CncpTheme { UpdateBar(UpdateBarState(text = "发现新版本 v0.9.0"), onDownload = {}) }
}
