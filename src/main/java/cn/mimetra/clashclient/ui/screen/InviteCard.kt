/*
 * Builds the card entirely from an InviteCardState and three fixed labels that appText loads from
 * string resources. The caller passes the state and a copy handler. The card first checks
 * visibility, then lays out one top-aligned column: header, optional notice, code block, link
 * label and link, copy button, optional invited count. Three previews cover a full state, an
 * all-empty state and the light theme.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

// 邀请码卡片：展示邀请码、可复制的分享链接与已邀请人数。
// UI 保持纯展示，不持有状态、只透传回调。


/**
 * 邀请码卡片。
 *
 * @param state 邀请码、分享链接、提示文案、已邀请人数等纯字符串；提示文案与已邀请人数为空时不显示。
 * @param onCopyLink 「复制链接」点击回调，由调用方处理。
 */
@Composable
fun InviteCard(state: InviteCardState, onCopyLink: () -> Unit, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so a hidden card takes no space in the parent layout, and the
    // passed modifier is never applied.
    if (!state.visible) return
    // Read from the composition local so the container color follows whichever glass palette the
    // surrounding theme provides.
    val glass = LocalGlassColors.current
    // The same medium shape is passed to glassCard and to Card, so the glass styling and the card
    // container use matching corners.
    Card(
        modifier = modifier.glassCard(CncpShapes.medium).fillMaxWidth(),
        shape = CncpShapes.medium,
        colors = CardDefaults.cardColors(containerColor = glass.card),
    ) {
        // Children stack top to bottom at the start edge. The code text is centered by its own
        // fillMaxWidth and TextAlign.Center, not by this column.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = appText(R.string.label_invite),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // An empty notice is skipped entirely, along with its 4.dp top padding.
            if (state.notice.isNotEmpty()) {
                Text(
                    text = state.notice,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // 邀请码：等宽大号字体居中显示。
            Text(
                text = state.code,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .background(MaterialTheme.colorScheme.background, CncpShapes.small)
                    .padding(vertical = 14.dp),
                color = MaterialTheme.colorScheme.primary,
                style = TextStyle(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.12.em,
                    textAlign = TextAlign.Center,
                ),
            )
            // Fixed label from resources. Unlike the notice and the invited count, it is always
            // shown, even when the link is empty.
            Text(
                text = appText(R.string.invite_link_label),
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // SelectionContainer lets the user select the link text by hand, separately from the
            // copy button below.
            SelectionContainer {
                Text(
                    text = state.link,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button only forwards the click. Any clipboard work happens in onCopyLink.
            Button(
                onClick = onCopyLink,
                modifier = Modifier.padding(top = 8.dp),
            ) { Text(appText(R.string.invite_copy_link)) }
            // Same rule as the notice: an empty string hides this line and its 6.dp padding.
            if (state.invitedCount.isNotEmpty()) {
                Text(
                    text = state.invitedCount,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Sample with every field filled, rendered under CncpTheme's default settings.
 */
@Preview
@Composable
private fun InviteCardPreview() {
    CncpTheme {
        InviteCard(
            InviteCardState(
                visible = true,
                code = "INV-A7K2M9",
                link = "cncp://invite?code=INV-A7K2M9",
                notice = "分享给好友，好友注册后双方各得 5GB 流量",
                invitedCount = "已邀请 3 人",
            ),
            onCopyLink = {},
        )
    }
}

/**
 * All strings are empty, so the notice and invited-count lines vanish. The header, the empty code
 * box, the link label and the button still render.
 */
@Preview
@Composable
private fun InviteCardNoNoticePreview() {
    CncpTheme {
        InviteCard(
            InviteCardState(
                visible = true,
                code = "",
                link = "",
                notice = "",
                invitedCount = "",
            ),
            onCopyLink = {},
        )
    }
}

/**
 * Same code and link as the first preview but with darkTheme = false, to check the glass colors in
 * the light palette.
 */
@Preview
@Composable
private fun InviteCardLightPreview() {
    CncpTheme(darkTheme = false) {
        InviteCard(
            InviteCardState(
                visible = true,
                code = "INV-A7K2M9",
                link = "cncp://invite?code=INV-A7K2M9",
                notice = "分享给好友获得流量奖励",
                invitedCount = "已邀请 3 人",
            ),
            onCopyLink = {},
        )
    }
}
